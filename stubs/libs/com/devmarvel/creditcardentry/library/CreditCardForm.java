// Stand-in for the CreditCardEntry library (com.devmarvel): a card form (number, expiry MM/YY, CVC) that validates what is typed.
package com.devmarvel.creditcardentry.library;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * This form is three stacked EditTexts for number, expiry and CVC, unlike the library's form,
 * which is a single row the user moves along.
 */
public class CreditCardForm extends LinearLayout {

    private final EditText number, expiry, cvc;
    private CardValidCallback callback;

    public CreditCardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        number = field("1234 5678 9012 3456", 23, InputType.TYPE_CLASS_NUMBER);
        expiry = field("MM/YY", 5, InputType.TYPE_CLASS_DATETIME);
        cvc = field("CVC", 4, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    private EditText field(String hint, int maxLength, int inputType) {
        EditText edit = new EditText(getContext());
        edit.setHint(hint);
        edit.setSingleLine(true);
        edit.setInputType(inputType);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                CreditCard card = readCard();
                if (card != null && callback != null) {
                    callback.cardValid(card);
                }
            }
        });
        addView(edit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return edit;
    }

    public void setOnCardValidCallback(CardValidCallback callback) {
        this.callback = callback;
    }

    public boolean isCreditCardValid() {
        return readCard() != null;
    }

    /** The typed card, or null when any part is invalid. */
    private CreditCard readCard() {
        String digits = number.getText().toString().replaceAll("[ -]", "");
        CreditCard.CardType type = typeOf(digits);
        if (type == null || !digits.matches("\\d+") || !lengthFits(type, digits.length()) || !luhn(digits)) {
            return null;
        }
        String exp = expiry.getText().toString().replace("/", "");
        if (!exp.matches("\\d{4}")) {
            return null;
        }
        int month = Integer.parseInt(exp.substring(0, 2));
        int year = 2000 + Integer.parseInt(exp.substring(2));
        Calendar now = Calendar.getInstance();
        if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            return null;
        }
        String code = cvc.getText().toString();
        if (!code.matches(type == CreditCard.CardType.AMEX ? "\\d{4}" : "\\d{3}")) {
            return null;
        }
        return new CreditCard(digits, code, month, year, type);
    }

    /**
     * Only Visa, Amex and Mastercard prefixes give a type here. The library also recognises
     * Discover, so a valid Discover number never passes in this stub.
     */
    private static CreditCard.CardType typeOf(String digits) {
        if (digits.startsWith("4")) {
            return CreditCard.CardType.VISA;
        }
        if (digits.startsWith("34") || digits.startsWith("37")) {
            return CreditCard.CardType.AMEX;
        }
        if (digits.length() >= 4 && digits.matches("\\d+")) {
            int two = Integer.parseInt(digits.substring(0, 2));
            int four = Integer.parseInt(digits.substring(0, 4));
            if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
                return CreditCard.CardType.MASTERCARD;
            }
        }
        return null;
    }

    private static boolean lengthFits(CreditCard.CardType type, int length) {
        switch (type) {
            case VISA:
                return length == 13 || length == 16 || length == 19;
            case AMEX:
                return length == 15;
            default:
                return length == 16;
        }
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
