/*
 * Holds one product entry as plain strings: code, image URL, name, price and a slot title, set
 * through the constructor and read through getters.
 */
package com.nortatra.mrbricolage.data;

public class ListProduct {
    public String code;
    public String imageURL;
    public String name;
    /**
     * The price is kept as display text; it is never parsed as a number here.
     */
    public String price;
    public String slot_title;

    public ListProduct(String code, String imageURL, String name, String price, String slot_title) {
        this.code = code;
        this.imageURL = imageURL;
        this.name = name;
        this.price = price;
        this.slot_title = slot_title;
    }

    public String getCode() {
        return code;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getSlot_title() {
        return slot_title;
    }
}
