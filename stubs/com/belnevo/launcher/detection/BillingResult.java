/*
 * Stand-in for the in-app billing helper's result type (IabResult of the store's billing
 * helper): the response code and message of one billing call. Part of the billing stand-in
 * (BillingClient), which answers unpaid.
 */
package com.belnevo.launcher.detection;

public class BillingResult {

    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_NOT_OWNED = 8;
    static final int HELPER_NOT_SET_UP = -1006;
    static final int HELPER_BUSY = -1008;

    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
