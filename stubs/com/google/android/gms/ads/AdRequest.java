// Stand-in for AdMob's AdRequest: a request that the stand-in ads never fill.
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** On the main looper, as an asynchronous load would, tells the listener set by then that no ad filled. */
    static void failLater(Supplier<AdListener> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener current = listener.get();
            if (current != null) {
                current.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }
}
