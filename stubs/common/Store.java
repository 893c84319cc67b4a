// Stand-in for the maker's billing library (not the real package): there is no store on the
// desktop, so every purchase and restore answers unpaid and the user is told so. Only a test's
// own call to setPaidForTest makes it answer paid.
package common;

import platform.Callback;
import platform.Device;

import java.util.ArrayList;

public class Store {
    static Boolean ready = null;
    static ArrayList<Product> products = new ArrayList<>();
    static boolean paid = false;

    public static Product createProduct(String id, Callback onPurchased) {
        return new Product(id, onPurchased);
    }

    /** isReady() answers null until this is called, then true. **/
    public static void init(String platform, ArrayList<Product> storeProducts, String key, boolean debug) {
        products = storeProducts;
        ready = true;
    }

    public static Boolean isReady() {
        return ready;
    }

    public static void purchase(String productId) {
        Device.log("Store: purchase " + productId);
        if (!deliverPaid(productId)) {
            Dialogs.show(Dialogs.message("Purchase", "No store is available, so nothing was bought."));
        }
    }

    public static void restore() {
        Device.log("Store: restore purchases");
        if (!deliverPaid(null)) {
            Dialogs.show(Dialogs.message("Restore Purchases", "No store is available, so there are no purchases to restore."));
        }
    }

    public static void setPaidForTest(boolean answerPaid) {
        paid = answerPaid;
    }

    /** Runs the callback of the product (or of every product when productId is null) when paid. **/
    static boolean deliverPaid(String productId) {
        if (paid) {
            for (Product product : products) {
                if (productId == null || product.id.equals(productId)) {
                    product.onPurchased.onResult();
                }
            }
        }
        return paid;
    }
}
