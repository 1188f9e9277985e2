/*
 * Turns one classification feature JSON object into a display record of code, name, value, unit
 * symbol and unit name, plus the comparable and range flags, and carries it through a Parcel.
 * Every key is optional and falls back to "" or false, so a well-formed object always yields
 * non-null text. writeToParcel and the Parcel constructor share one field order.
 */
package com.nortatra.mrbricolage.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductFeatureData implements Parcelable {

    private String code;
    private boolean comparable;
    private boolean range;
    private String name;
    private String featureValueName;
    private String featureUnitSymbol;
    private String featureUnitName;

    /**
     * Expects the text of a single feature object, as ProductData passes featureJSON.toString(). A
     * parse error is only printed and leaves the remaining fields null or false.
     */
    public ProductFeatureData(String jsonString) {
        try {
            JSONObject featureJSON = new JSONObject(jsonString);
            if (featureJSON.has("code")) {
                code = featureJSON.getString("code");
            } else {
                code = "";
            }

            if (featureJSON.has("name")) {
                name = featureJSON.getString("name");
            } else {
                name = "";
            }

            // Only one value is kept: each entry overwrites the last, so the final entry wins, and
            // an entry without "value" resets it to "". When featureValues is missing or empty,
            // the field stays null rather than "".
            if (featureJSON.has("featureValues")) {
                JSONArray featureValues = featureJSON.getJSONArray("featureValues");
                for (int i = 0; i < featureValues.length(); i++) {
                    JSONObject featureValue = featureValues.getJSONObject(i);
                    if (featureValue.has("value")) {
                        featureValueName = featureValue.getString("value");
                    } else {
                        featureValueName = "";
                    }
                }
            }

            // Both unit fields get "" when featureUnit is missing, so symbol and name are never
            // null after a successful parse.
            if (featureJSON.has("featureUnit")) {
                JSONObject featureUnit = featureJSON.getJSONObject("featureUnit");

                if (featureUnit.has("symbol")) {
                    featureUnitSymbol = featureUnit.getString("symbol");
                } else {
                    featureUnitSymbol = "";
                }

                if (featureUnit.has("name")) {
                    featureUnitName = featureUnit.getString("name");
                } else {
                    featureUnitName = "";
                }
            } else {
                featureUnitSymbol = "";
                featureUnitName = "";
            }

            // getBoolean also accepts the strings "true" and "false", and any other value throws,
            // which ends the parse here.
            if (featureJSON.has("comparable")) {
                comparable = featureJSON.getBoolean("comparable");
            } else {
                comparable = false;
            }

            if (featureJSON.has("range")) {
                range = featureJSON.getBoolean("range");
            } else {
                range = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isComparable() {
        return comparable;
    }

    public void setComparable(boolean comparable) {
        this.comparable = comparable;
    }

    public boolean isRange() {
        return range;
    }

    public void setRange(boolean range) {
        this.range = range;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFeatureValueName() {
        return featureValueName;
    }

    public void setFeatureValueName(String featureValueName) {
        this.featureValueName = featureValueName;
    }

    public String getFeatureUnitSymbol() {
        return featureUnitSymbol;
    }

    public void setFeatureUnitSymbol(String featureUnitSymbol) {
        this.featureUnitSymbol = featureUnitSymbol;
    }

    public String getFeatureUnitName() {
        return featureUnitName;
    }

    public void setFeatureUnitName(String featureUnitName) {
        this.featureUnitName = featureUnitName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor below; the two booleans are stored as
        // single bytes, 0x01 for true and 0x00 for false.
        dest.writeString(this.code);
        dest.writeString(this.name);
        dest.writeString(this.featureValueName);
        dest.writeString(this.featureUnitSymbol);
        dest.writeString(this.featureUnitName);
        dest.writeByte((byte) (this.comparable ? 0x01 : 0x00));
        dest.writeByte((byte) (this.range ? 0x01 : 0x00));
    }

    protected ProductFeatureData(Parcel in) {
        this.code = in.readString();
        this.name = in.readString();
        this.featureValueName = in.readString();
        this.featureUnitSymbol = in.readString();
        this.featureUnitName = in.readString();
        this.comparable = in.readByte() != 0;
        this.range = in.readByte() != 0;
    }

    public static final Creator<ProductFeatureData> CREATOR = new Creator<ProductFeatureData>() {
        @Override
        public ProductFeatureData createFromParcel(Parcel source) {
            return new ProductFeatureData(source);
        }

        @Override
        public ProductFeatureData[] newArray(int size) {
            return new ProductFeatureData[size];
        }
    };
}
