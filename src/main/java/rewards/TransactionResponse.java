/*
 * A Gson target for a reward transaction reply, mapping the JSON keys msg, userId and amt onto
 * public string fields.
 */
package rewards;

import com.google.gson.annotations.SerializedName;

/**
 * Reward transaction response.
 */
public class TransactionResponse {
    @SerializedName("msg")
    public String message;
    @SerializedName("userId")
    public
    String userId;

    @SerializedName("amt")
    public String amount;
}
