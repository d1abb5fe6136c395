// Stand-in for the in-app billing helper: set-up succeeds, and the owned inventory holds no purchase.
package com.android.vending.billing.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Set-up always succeeds here without binding a billing service, and the public key is ignored.
 */
public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean asyncInProgress;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {}

    public void startSetup(OnIabSetupFinishedListener listener) {
        handler.post(() -> {
            if (!disposed) {
                listener.onIabSetupFinished(new IabResult(0));
            }
        });
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        asyncInProgress = true;
        handler.post(() -> {
            asyncInProgress = false;
            if (!disposed) {
                listener.onQueryInventoryFinished(new IabResult(0), new Inventory());
            }
        });
    }

    /**
     * This always returns false, whereas the real helper handles its own purchase request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
        asyncInProgress = false;
    }
}
