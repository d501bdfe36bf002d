/*
 * A mutable pair of a SKU name and its store price text, filled by parseInventory; price stays
 * null when the inventory has no details for that SKU.
 */
package mobi.talsavia.flutter.sqba.shop;

@SuppressWarnings("all")
public class ShopItem {

    private String iapName;
    private String price;

    public ShopItem() {
    }

    public String getIapName() {
        return iapName;
    }

    public void setIapName(String iapName) {
        this.iapName = iapName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
