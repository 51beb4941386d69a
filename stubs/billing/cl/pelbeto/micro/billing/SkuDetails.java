/*
 * Stand-in for the Google Play in-app billing helper that MicroIab uses; the billing service
 * itself is not rebuilt. It always answers unpaid: only test code may set it to paid.
 */
package cl.pelbeto.micro.billing;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
