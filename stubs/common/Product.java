// Stand-in for the maker's billing library (not the real package): a product and the callback
// that delivers it once paid.
package common;

import platform.Callback;

public class Product {
    public String id;
    public Callback onPurchased;

    public Product(String id, Callback onPurchased) {
        this.id = id;
        this.onPurchased = onPurchased;
    }
}
