// Stand-in for the billing helper's IabResult: the outcome of a billing call (0 is success).
package com.android.vending.billing.util;

public class IabResult {
    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
