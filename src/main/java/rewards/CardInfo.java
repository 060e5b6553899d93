package rewards;

import com.google.gson.annotations.SerializedName;

/**
 * Card information.
 */
public class CardInfo {
    /**
     * Filled by Gson from these JSON keys. There are no setters.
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
    /**
     * The last digits of the card number; the full number is never sent back.
     */
    @SerializedName("lastDigits")
    private String lastDigits;

    public String getCardId() {
        return id;
    }

    public String getCardType() {
        return cardType;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getLastDigits() {
        return lastDigits;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }
}
