/*
 * Parses one product base option from JSON: its code, price value and currency, stock level and
 * status, and the name, qualifier, value and optional image taken from variantOptionQualifiers.
 * Most text values pass through Helper.fixText. It implements Parcelable, and the Parcel
 * constructor reads fields in the same order that writeToParcel writes them, which is not the
 * declaration order.
 */
package com.nortatra.mrbricolage.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.nortatra.mrbricolage.helpers.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductBaseOptionsData implements Parcelable {
    private String code;
    private String optionImageURL;
    private String priceValue;
    private String priceCurrencyIso;
    private String stockLevel;
    private String stockStatus;
    private String baseOptionName;
    private String baseOptionQualifier;
    private String baseOptionValue;

    public ProductBaseOptionsData(JSONObject jsonData) {
        try {
            code = jsonData.getString("code");
            // The priceData and stock objects are required. A missing one stops parsing at that
            // point and leaves the remaining fields null, and the exception is only printed.
            JSONObject priceDataJSON = jsonData.getJSONObject("priceData");
            priceValue = Helper.fixText(priceDataJSON.getString("value"));
            priceCurrencyIso = priceDataJSON.getString("currencyIso");
            JSONObject stockJSON = jsonData.getJSONObject("stock");
            stockLevel = Helper.fixText( stockJSON.getString("stockLevel"));
            stockStatus = Helper.fixText( stockJSON.getString("stockLevelStatus"));

            JSONArray variantOptionQualifiers = jsonData.getJSONArray("variantOptionQualifiers");

            // Each qualifier overwrites the previous values, so name, qualifier and value come
            // from the last entry. The image URL comes from the last entry that has an image. For
            // example, with colour then size, where only colour has an image, the option fields
            // come from size and the image from colour.
            for (int i = 0; i< variantOptionQualifiers.length(); i++){
                JSONObject optionJSON = variantOptionQualifiers.getJSONObject(i);
                if (optionJSON.has("image"))
                {
                    optionImageURL = optionJSON.getJSONObject("image").getString("url");
                }
                baseOptionName = Helper.fixText( optionJSON.getString("name"));
                baseOptionQualifier = Helper.fixText( optionJSON.getString("qualifier"));
                baseOptionValue = Helper.fixText( optionJSON.getString("value"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCode() {
        return code;
    }

    public String getOptionImageURL() {
        return optionImageURL;
    }

    public String getPriceValue() {
        return priceValue;
    }

    public String getPriceCurrencyIso() {
        return priceCurrencyIso;
    }

    public String getStockLevel() {
        return stockLevel;
    }

    public String getStockStatus() {
        return stockStatus;
    }

    public String getBaseOptionName() {
        return baseOptionName;
    }

    public String getBaseOptionQualifier() {
        return baseOptionQualifier;
    }

    public String getBaseOptionValue() {
        return baseOptionValue;
    }

    /**
     * Reads fields in writeToParcel's order, with optionImageURL in sixth place after stockStatus.
     * Changing either method alone would shift every later field.
     */
    protected ProductBaseOptionsData(Parcel in) {
        code = in.readString();
        priceValue = in.readString();
        priceCurrencyIso = in.readString();
        stockLevel = in.readString();
        stockStatus = in.readString();
        optionImageURL = in.readString();
        baseOptionName = in.readString();
        baseOptionQualifier = in.readString();
        baseOptionValue = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(priceValue);
        dest.writeString(priceCurrencyIso);
        dest.writeString(stockLevel);
        dest.writeString(stockStatus);
        dest.writeString(optionImageURL);
        dest.writeString(baseOptionName);
        dest.writeString(baseOptionQualifier);
        dest.writeString(baseOptionValue);
    }

    /**
     * Rebuilds instances through the protected Parcel constructor when they are read back from a
     * Parcel.
     */
    public static final Creator<ProductBaseOptionsData> CREATOR = new Creator<ProductBaseOptionsData>() {
        @Override
        public ProductBaseOptionsData createFromParcel(Parcel in) {
            return new ProductBaseOptionsData(in);
        }

        @Override
        public ProductBaseOptionsData[] newArray(int size) {
            return new ProductBaseOptionsData[size];
        }
    };
}
