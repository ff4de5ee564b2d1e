// Stand-in for the CreditCardEntry library (com.devmarvel): told each time the card form holds a valid card.
package com.devmarvel.creditcardentry.library;

public interface CardValidCallback {

    void cardValid(CreditCard card);
}
