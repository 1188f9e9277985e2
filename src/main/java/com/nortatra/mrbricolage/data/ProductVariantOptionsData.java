/*
 * Reads one variant option JSON object into strings for its code, price, currency, stock and size
 * qualifier, passing each value through Helper.fixText, and carries them through a Parcel.
 * ProductData builds one of these per candidate option and keeps it when getVariantOptionQualifier
 * reports a size. Only a qualifier equal to "size", compared in lower case and trimmed, fills the
 * name, qualifier and value fields; otherwise they stay null.
 */
package com.nortatra.mrbricolage.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.nortatra.mrbricolage.helpers.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductVariantOptionsData implements Parcelable {

    private String code;
    private String priceValue;
    private String priceCurrencyIso;
    private String currencySymbol;
    private String formattedValue;
    private String stockLevel;
    private String stockStatus;
    private String variantOptionName;
    private String variantOptionQualifier;
    private String variantOptionValue;

    /**
     * code, priceData with value, currencyIso and formattedValue, stock with stockLevel and
     * stockLevelStatus, and variantOptionQualifiers are all required. The first missing one ends
     * the parse, leaving later fields null.
     */
    public ProductVariantOptionsData(JSONObject jsonData) {
        try {
            code = jsonData.getString("code");

            JSONObject priceDataJSON = jsonData.getJSONObject("priceData");
            priceValue = Helper.fixText(priceDataJSON.getString("value"));
            priceCurrencyIso = Helper.fixText(priceDataJSON.getString("currencyIso"));
            // The currency symbol is taken as the first character of the formatted price, so
            // formattedValue must be non-empty after fixText.
            currencySymbol = Helper.fixText(priceDataJSON.getString("formattedValue")).substring(0, 1);
            formattedValue = Helper.fixText(priceDataJSON.getString("formattedValue"));

            JSONObject stockJSON = jsonData.getJSONObject("stock");
            // getString returns the level as text even when the JSON holds a number.
            stockLevel = Helper.fixText(stockJSON.getString("stockLevel"));
            stockStatus = Helper.fixText(stockJSON.getString("stockLevelStatus"));

            JSONArray variantOptionArray = jsonData.getJSONArray("variantOptionQualifiers");
            // If more than one qualifier is "size", the last one wins. The qualifier is stored as
            // it came in, so callers lower-case it again before comparing.
            for (int i = 0; i < variantOptionArray.length(); i++) {
                JSONObject optionJSON = variantOptionArray.getJSONObject(i);
                if (Helper.fixText(optionJSON.getString("qualifier")).toLowerCase().trim().equals("size")) {
                    variantOptionName = Helper.fixText(optionJSON.getString("name"));
                    variantOptionQualifier = Helper.fixText(optionJSON.getString("qualifier"));
                    variantOptionValue = Helper.fixText(optionJSON.getString("value"));
                }
            }
        } catch (JSONException e) {
            // The error is only printed, so callers can receive an object with null fields.
            e.printStackTrace();
        }
    }

    public String getCode() {
        return code;
    }

    public String getPriceValue() {
        return priceValue;
    }

    public String getPriceCurrencyIso() {
        return priceCurrencyIso;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getFormattedValue() {
        return formattedValue;
    }

    public String getStockLevel() {
        return stockLevel;
    }

    public String getStockStatus() {
        return stockStatus;
    }

    public String getVariantOptionName() {
        return variantOptionName;
    }

    public String getVariantOptionQualifier() {
        return variantOptionQualifier;
    }

    public String getVariantOptionValue() {
        return variantOptionValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All ten fields are strings written in the same order the Parcel constructor reads them;
        // null values survive the round trip.
        dest.writeString(this.code);
        dest.writeString(this.priceValue);
        dest.writeString(this.priceCurrencyIso);
        dest.writeString(this.currencySymbol);
        dest.writeString(this.formattedValue);
        dest.writeString(this.stockLevel);
        dest.writeString(this.stockStatus);
        dest.writeString(this.variantOptionName);
        dest.writeString(this.variantOptionQualifier);
        dest.writeString(this.variantOptionValue);
    }

    protected ProductVariantOptionsData(Parcel in) {
        this.code = in.readString();
        this.priceValue = in.readString();
        this.priceCurrencyIso = in.readString();
        this.currencySymbol = in.readString();
        this.formattedValue = in.readString();
        this.stockLevel = in.readString();
        this.stockStatus = in.readString();
        this.variantOptionName = in.readString();
        this.variantOptionQualifier = in.readString();
        this.variantOptionValue = in.readString();
    }

    public static final Parcelable.Creator<ProductVariantOptionsData> CREATOR = new Parcelable.Creator<ProductVariantOptionsData>() {
        @Override
        public ProductVariantOptionsData createFromParcel(Parcel source) {
            return new ProductVariantOptionsData(source);
        }

        @Override
        public ProductVariantOptionsData[] newArray(int size) {
            return new ProductVariantOptionsData[size];
        }
    };
}
