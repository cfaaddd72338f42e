package com.melbera.me.inventory;

/**
 * The outcome of a billing operation: a store response code (0 is OK, 1 to 8 are the store's
 * errors) or one of IabHelper's own negative codes, with a message.
 */
public class IabResult {

    private static final String[] STORE_RESPONSES = {
            "OK", "User Canceled", "Unknown", "Billing Unavailable", "Item unavailable",
            "Developer Error", "Error", "Item Already Owned", "Item not owned"
    };

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    /** E.g. "IabResult: Unable to buy item (response 1: User Canceled)". */
    @Override
    public String toString() {

        String code = String.valueOf(response);
        if (response >= 0 && response < STORE_RESPONSES.length) {
            code += ": " + STORE_RESPONSES[response];
        }
        return "IabResult: " + message + " (response " + code + ")";
    }
}
