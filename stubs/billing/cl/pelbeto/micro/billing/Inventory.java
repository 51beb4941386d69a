/*
 * Stand-in for the Google Play in-app billing helper that MicroIab uses; the billing service
 * itself is not rebuilt. It always answers unpaid: only test code may set it to paid.
 */
package cl.pelbeto.micro.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skuDetails = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
