package rewards;

import com.google.gson.annotations.SerializedName;

/**
 * Card information.
 */
public class CardInfo {
    /**
     * Filled by Gson from these JSON keys. There are no setters, and id has no getter.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("token")
    private String token;
    @SerializedName("cardType")
    private String cardType;
    /**
     * Kept as the raw string received, with no date parsing.
     */
    @SerializedName("expirationDate")
    private String expirationDate;

    public String getCardType() {
        return cardType;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }
}
