/*
 * Stand-in for the Google Play billing inventory: the purchases owned, by SKU. The stand-in
 * helper always hands out an empty one (nothing owned); only test code may fill the map.
 */
package com.quavaren.player.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory() {
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(purchases.keySet());
    }
}
