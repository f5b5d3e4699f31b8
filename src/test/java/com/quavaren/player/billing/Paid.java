package com.quavaren.player.billing;

/** Test code that makes the billing stand-in own purchases; it answers unpaid otherwise. */
public final class Paid {
    private Paid() {
    }

    public static void own(String sku, String orderId, String developerPayload) {
        Inventory.OWNED.put(sku, new Purchase(sku, orderId, "token-" + orderId, developerPayload));
    }

    public static void none() {
        Inventory.OWNED.clear();
    }
}
