// Stand-in for the CreditCardEntry library (com.devmarvel): the card a card form holds.
package com.devmarvel.creditcardentry.library;

public class CreditCard {

    /**
     * This stub has only these three card types, while the library's enum also has others, such as
     * DISCOVER and INVALID.
     */
    public enum CardType { VISA, MASTERCARD, AMEX }

    private final String cardNumber;
    private final String securityCode;
    private final Integer expMonth;
    private final Integer expYear;
    private final CardType cardType;

    CreditCard(String cardNumber, String securityCode, Integer expMonth, Integer expYear, CardType cardType) {
        this.cardNumber = cardNumber;
        this.securityCode = securityCode;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cardType = cardType;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    /** MM/YY */
    public String getExpDate() {
        return String.format("%02d/%02d", expMonth, expYear % 100);
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    /** Four digits, e.g. 2027. */
    public Integer getExpYear() {
        return expYear;
    }

    public CardType getCardType() {
        return cardType;
    }
}
