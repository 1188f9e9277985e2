/*
 * Holds one product image's alt text, format, image type and URL as given by its caller, and
 * writes them to and reads them from a Parcel in the same fixed order.
 */
package com.nortatra.mrbricolage.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductImageData implements Parcelable {

    public String altText;
    public String format;
    public String imageType;
    public String url;

    /**
     * Copies the values as given; ProductData only creates these for "zoom" format images of type
     * "GALLERY".
     */
    public ProductImageData(String altText, String format, String imageType, String url) {
        this.altText = altText;
        this.format = format;
        this.imageType = imageType;
        this.url = url;
    }

    public String getAltText() {
        return altText;
    }

    public String getFormat() {
        return format;
    }

    public String getImageType() {
        return imageType;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these four strings back in this same order, so both must
        // change together.
        dest.writeString(this.altText);
        dest.writeString(this.format);
        dest.writeString(this.imageType);
        dest.writeString(this.url);
    }

    protected ProductImageData(Parcel in) {
        this.altText = in.readString();
        this.format = in.readString();
        this.imageType = in.readString();
        this.url = in.readString();
    }

    public static final Parcelable.Creator<ProductImageData> CREATOR = new Parcelable.Creator<ProductImageData>() {
        @Override
        public ProductImageData createFromParcel(Parcel source) {
            return new ProductImageData(source);
        }

        @Override
        public ProductImageData[] newArray(int size) {
            return new ProductImageData[size];
        }
    };
}
