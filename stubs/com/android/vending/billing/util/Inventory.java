// Stand-in for the billing helper's Inventory: the purchases owned, of which there are none.
package com.android.vending.billing.util;

public class Inventory {
    public Purchase getPurchase(String sku) {
        return null;
    }
}
