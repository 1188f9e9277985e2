package com.nortatra.mrbricolage.data;

/**
 * One entry of the "products" array of a print-label request body, serialized by Gson as
 * {"productCode": "...", "quantity": 1.0}.
 */
public class ProductIdQtyJSON {
    private String productCode;
    private Double quantity;

    public ProductIdQtyJSON(String productCode, Double quantity) {
        this.productCode = productCode;
        this.quantity = quantity;
    }
}
