/*
 * Stand-in for the Google Play billing inventory: the purchases owned, by SKU. The stand-in
 * helper always hands out one made from OWNED, which is empty (nothing owned); only test code,
 * in this package, may add to OWNED.
 */
package com.quavaren.player.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    static final Map<String, Purchase> OWNED = new HashMap<String, Purchase>();

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>(OWNED);

    Inventory() {
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(purchases.keySet());
    }
}
