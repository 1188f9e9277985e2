/*
 * Holds the chosen variant of a product (code, price, stock, size, style and image URL), parsed
 * from a variant JSON object and passed between Android components as a Parcelable. The JSON
 * constructor fills the fields from top to bottom and stops at the first JSONException, which
 * leaves the remaining fields null. writeToParcel and the Parcel constructor must keep the same
 * order of eight strings for the round trip to give back the same values.
 */
package com.nortatra.mrbricolage.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.nortatra.mrbricolage.helpers.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectedOptionsData implements Parcelable {

    private String code;
    private String priceValue,priceCurrencyIso;
    private String stockLevel,stockStatus;
    private String sizeValue,styleValue;
    private String imageURL;

    /**
     * The empty constructor leaves all eight fields null, so every getter returns null.
     */
    public SelectedOptionsData(){

    }
    public SelectedOptionsData(JSONObject selectedJSON){
        try {
            code=selectedJSON.getString("code");

            JSONObject priceDataJSON=selectedJSON.getJSONObject("priceData");
            priceCurrencyIso=Helper.fixText(priceDataJSON.getString("currencyIso"));
            priceValue=Helper.fixText(priceDataJSON.getString("value"));

            JSONObject stockJSON=selectedJSON.getJSONObject("stock");
            stockLevel=Helper.fixText(stockJSON.getString("stockLevel"));
            stockStatus=Helper.fixText(stockJSON.getString("stockLevelStatus"));

            // Each qualifier is lower-cased and trimmed before it is compared, so " Size " fills
            // sizeValue. Entries with any other qualifier are ignored, and if a qualifier repeats,
            // the later value overwrites the earlier one.
            JSONArray variantOptionQualifiers = selectedJSON.getJSONArray("variantOptionQualifiers");
            for(int i=0; i<variantOptionQualifiers.length(); i++){
                JSONObject optionJSON = variantOptionQualifiers.getJSONObject(i);

                String optionQualifier=Helper.fixText(optionJSON.getString("qualifier"));

                if(optionQualifier.toLowerCase().trim().equals("size")){
                    sizeValue= Helper.fixText(optionJSON.getString("value"));
                }else if(optionQualifier.toLowerCase().trim().equals("style")){
                    styleValue= Helper.fixText(optionJSON.getString("value"));
                }
            }

            // The image is optional; without it imageURL stays null. Its URL is stored without
            // Helper.fixText.
            if(selectedJSON.has("image")){
                JSONObject imageObject=selectedJSON.getJSONObject("image");
                imageURL=imageObject.getString("url");
            }

        } catch (JSONException e) {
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

    public String getStockLevel() {
        return stockLevel;
    }

    public String getStockStatus() {
        return stockStatus;
    }

    public String getSizeValue() {
        return sizeValue;
    }

    public String getStyleValue() {
        return styleValue;
    }

    public String getImageURL() {
        return imageURL;
    }

    /**
     * Reads the eight strings in exactly the order writeToParcel writes them. Changing one side
     * without the other shifts every later field into the wrong slot.
     */
    protected SelectedOptionsData(Parcel in) {
        code = in.readString();
        priceValue = in.readString();
        priceCurrencyIso = in.readString();
        stockLevel = in.readString();
        stockStatus = in.readString();
        sizeValue = in.readString();
        styleValue = in.readString();
        imageURL = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(priceValue);
        dest.writeString(priceCurrencyIso);
        dest.writeString(stockLevel);
        dest.writeString(stockStatus);
        dest.writeString(sizeValue);
        dest.writeString(styleValue);
        dest.writeString(imageURL);
    }

    /**
     * Android's Parcel machinery uses CREATOR to rebuild instances; it hands each parcel to the
     * protected Parcel constructor.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<SelectedOptionsData> CREATOR = new Parcelable.Creator<SelectedOptionsData>() {
        @Override
        public SelectedOptionsData createFromParcel(Parcel in) {
            return new SelectedOptionsData(in);
        }

        @Override
        public SelectedOptionsData[] newArray(int size) {
            return new SelectedOptionsData[size];
        }
    };
}
