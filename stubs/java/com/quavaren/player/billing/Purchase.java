/*
 * Stand-in for a Google Play billing purchase: the fields FrontEnd reads. The stand-in helper
 * never makes one (it answers unpaid); only test code may build one.
 */
package com.quavaren.player.billing;

public class Purchase {
    private String sku;
    private String orderId;
    private String token;
    private String developerPayload;

    Purchase(String sku, String orderId, String token, String developerPayload) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku + " (order " + orderId + ")";
    }
}
