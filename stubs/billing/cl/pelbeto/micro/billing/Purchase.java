/*
 * Stand-in for the Google Play in-app billing helper that MicroIab uses; the billing service
 * itself is not rebuilt. It always answers unpaid: only test code may set it to paid.
 */
package cl.pelbeto.micro.billing;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
