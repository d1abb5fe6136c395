// Stand-in for the billing helper's Purchase: one bought item, by its SKU.
package com.android.vending.billing.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
