/*
 * Builds a product record for display and selection from one of three sources: the no-argument
 * defaults, explicit values with prices given in лв., or a product JSON string that is parsed into
 * prices, stock, images, variant and base options and classification features. The JSON path hands
 * each nested object to ProductImageData, ProductVariantOptionsData, ProductBaseOptionsData,
 * SelectedOptionsData and ProductFeatureData. The object can also be passed through a Parcel, and
 * writeToParcel and the Parcel constructor must keep the same field order. equals compares the
 * catalogue fields only, and hashCode uses just the code.
 */
package com.nortatra.mrbricolage.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.nortatra.mrbricolage.helpers.Helper;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductData implements Parcelable {

    public String productName;
    public String productCode;
    public String productDescription;
    public String productPrice;
    public SpannableString productStrikePrice;
    public String productSummary;
    public int productStockLevel;
    public String stockLevelStatus;
    public String rating;
    public String mainImageURL;
    /**
     * Stays null after the first two constructors; only the JSON constructor and the Parcel
     * constructor fill it, so callers must allow for null.
     */
    public ArrayList<ProductImageData> productImages;
    private boolean printed;
    private boolean selected;
    /**
     * Boxed value that writeToParcel unboxes with writeDouble, so it must not be null when the
     * object is parcelled, for example after setQuantity(null).
     */
    private Double quantity;
    public ArrayList<ProductBaseOptionsData> baseOptions;
    public ArrayList<ProductVariantOptionsData> variantOptions;
    /**
     * After the JSON constructor this is either an empty SelectedOptionsData or the last
     * "selected" group accepted from baseOptions.
     */
    public SelectedOptionsData selectedOptions;
    private ArrayList<ProductFeatureData> productFeatures;
    private String classificationName;
    private String unit;
    private String sapEAN;
    private String productStatusLetter;

    /**
     * Leaves name, code, prices, images and option lists null, and productStrikePrice null rather
     * than empty; only the flags, quantity, rating and the three text fields are given values.
     */
    public ProductData() {
        rating = "0";
        printed = false;
        selected = false;
        quantity = 1.0;
        productFeatures = new ArrayList<>();
        unit = "";
        sapEAN = "";
        productStatusLetter = "";
    }

    /**
     * Both prices arrive in лв. and each becomes a two-line string: the value with two decimals
     * plus " лв.", a newline, then the value divided by Helper.EURO_MODIFIER plus " €". For
     * example, 12.5 starts with "12.50 лв.". String.format uses the default locale, so the decimal
     * mark can be a comma.
     */
    public ProductData(String productName, String productCode, String mainImageURL, String productSummary, double productPriceLev, double productStrikePriceLev, String rating) {

        this.productName = productName;
        this.productCode = productCode;
        this.mainImageURL = mainImageURL;
        this.productSummary = productSummary;
        double priceValueEuro = productPriceLev / Helper.EURO_MODIFIER;
        this.productPrice = String.format("%.2f", productPriceLev) + " лв.\n" + String.format("%.2f", priceValueEuro) + " €";
        // Double.NEGATIVE_INFINITY is the caller's sign that there is no strike price; the field
        // then holds an empty span rather than null.
        if (productStrikePriceLev != Double.NEGATIVE_INFINITY) {
            double strikePriceValueEuro = productStrikePriceLev / Helper.EURO_MODIFIER;
            String strikePriceText = String.format("%.2f", productStrikePriceLev) + " лв.\n" + String.format("%.2f", strikePriceValueEuro) + " €";
            this.productStrikePrice = Helper.strikethroughText(strikePriceText);
        } else {
            this.productStrikePrice = new SpannableString("");
        }
        this.rating = rating;
        printed = false;
        selected = false;
        quantity = 1.0;
        productFeatures = new ArrayList<>();
        unit = "";
        sapEAN = "";
        productStatusLetter = "";
    }

    /**
     * Reads the keys in order, and any JSONException stops the parse at that point. Fields already
     * set are kept, and later ones stay null or 0, including unit, sapEAN and productStatusLetter,
     * which only get their "" defaults if parsing reaches them.
     */
    public ProductData(String jsonString) {
        try {
            JSONObject productJSON = new JSONObject(Helper.fixText(jsonString));
            printed = false;
            selected = false;
            quantity = 1.0;
            productCode = productJSON.getString("code");
            productName = productJSON.getString("name");

            productImages = new ArrayList<>();
            if (productJSON.has("images")) {
                JSONArray imagesArray = productJSON.getJSONArray("images");
                for (int i = 0; i < imagesArray.length(); i++) {
                    JSONObject image = imagesArray.getJSONObject(i);

                    // altText, format and imageType are required on every image, including the
                    // ones filtered out next, so one missing key ends the whole parse.
                    String image_altText = image.getString("altText");
                    String image_format = image.getString("format");
                    String image_type = image.getString("imageType");

                    // Only images with format "zoom" and type "GALLERY" are kept; the rest are
                    // dropped without error.
                    if (image_format.equals("zoom") && image_type.equals("GALLERY")) {
                        String image_url = image.getString("url");
                        ProductImageData productImage = new ProductImageData(image_altText, image_format, image_type, image_url);
                        productImages.add(productImage);
                    }
                }
            }

            // price is optional; without it productPrice stays null, while a missing strikePrice
            // still yields an empty span.
            if (productJSON.has("price")) {
                JSONObject price = productJSON.getJSONObject("price");
                double priceValueLev = price.getDouble("value");
                double priceValueEuro = priceValueLev / Helper.EURO_MODIFIER;
                productPrice = String.format("%.2f", priceValueLev) + " лв.\n" + String.format("%.2f", priceValueEuro) + " €";
            }

            if (productJSON.has("strikePrice")) {
                JSONObject strikePrice = productJSON.getJSONObject("strikePrice");
                double strikePriceValueLev = strikePrice.getDouble("value");
                double strikePriceValueEuro = strikePriceValueLev / Helper.EURO_MODIFIER;
                String formattedStrikePriceText = String.format("%.2f", strikePriceValueLev) + " лв.\n" + String.format("%.2f", strikePriceValueEuro) + " €";
                productStrikePrice = Helper.strikethroughText(formattedStrikePriceText);
            } else {
                productStrikePrice = new SpannableString("");
            }

            productDescription = productJSON.getString("description");
            productSummary = productJSON.getString("summary");

            // stock and its stockLevelStatus are required. When the status is not "outOfStock" and
            // there is no stockLevel key, the int keeps its default of 0.
            JSONObject stockObject = productJSON.getJSONObject("stock");
            stockLevelStatus = stockObject.getString("stockLevelStatus");
            if (!stockLevelStatus.equals("outOfStock")) {
                if (stockObject.has("stockLevel")) {
                    productStockLevel = stockObject.getInt("stockLevel");
                }
            } else {
                productStockLevel = 0;
            }

            // reviews is required even when empty. averageRating is only read when there is at
            // least one review, and it is then also required; getString turns a numeric rating
            // into text.
            JSONArray reviews = productJSON.getJSONArray("reviews");
            if (reviews.length() > 0) {
                rating = productJSON.getString("averageRating");
            } else {
                rating = "0";
            }

            baseOptions = new ArrayList<>();
            variantOptions = new ArrayList<>();
            selectedOptions = new SelectedOptionsData();

            // Two layouts are handled. When variantOptions exists, sizes come from it and every
            // base option goes to baseOptions. Otherwise sizes are picked out of baseOptions by
            // their qualifier count.
            if (productJSON.has("variantOptions")) {
                JSONArray variantOptionsArray = productJSON.getJSONArray("variantOptions");

                for (int i = 0; i < variantOptionsArray.length(); i++) {
                    JSONObject optionJSON = variantOptionsArray.getJSONObject(i);
                    ProductVariantOptionsData variantData = new ProductVariantOptionsData(optionJSON);
                    // The variant constructor only fills the qualifier for a "size" qualifier, so
                    // null means none was found and the option is skipped.
                    if (variantData.getVariantOptionQualifier() != null && variantData.getVariantOptionQualifier().toLowerCase().trim().equals("size")) {
                        variantOptions.add(variantData);
                    }
                }

                if (productJSON.has("baseOptions")) {
                    JSONArray baseOptions = productJSON.getJSONArray("baseOptions");
                    for (int i = 0; i < baseOptions.length(); i++) {
                        JSONObject baseOptionItemJSON = baseOptions.getJSONObject(i);
                        JSONArray optionsArray = baseOptionItemJSON.getJSONArray("options");
                        for (int j = 0; j < optionsArray.length(); j++) {
                            JSONObject optionJSON = optionsArray.getJSONObject(j);
                            ProductBaseOptionsData optionData = new ProductBaseOptionsData(optionJSON);
                            this.baseOptions.add(optionData);
                        }

                        // Each group with a "selected" object replaces the previous one, so the
                        // last such group wins.
                        if (baseOptionItemJSON.has("selected")) {
                            JSONObject selectedJSON = baseOptionItemJSON.getJSONObject("selected");
                            selectedOptions = new SelectedOptionsData(selectedJSON);
                        }
                    }
                }
            } else if (productJSON.has("baseOptions")) {
                // An option with exactly two variantOptionQualifiers is stored as a variant,
                // without the size check used above; any other count makes it a base option.
                JSONArray baseOptions = productJSON.getJSONArray("baseOptions");
                for (int i = 0; i < baseOptions.length(); i++) {
                    JSONObject baseOptionItemJSON = baseOptions.getJSONObject(i);
                    JSONArray optionsArray = baseOptionItemJSON.getJSONArray("options");
                    for (int j = 0; j < optionsArray.length(); j++) {
                        JSONObject optionJSON = optionsArray.getJSONObject(j);
                        JSONArray optionVariantQualifiers = optionJSON.getJSONArray("variantOptionQualifiers");
                        if (optionVariantQualifiers.length() == 2) {
                            ProductVariantOptionsData variantData = new ProductVariantOptionsData(optionJSON);
                            variantOptions.add(variantData);
                        } else {
                            ProductBaseOptionsData optionData = new ProductBaseOptionsData(optionJSON);
                            this.baseOptions.add(optionData);
                        }
                    }

                    if (baseOptionItemJSON.has("selected")) {
                        JSONObject selectedJSON = baseOptionItemJSON.getJSONObject("selected");
                        JSONArray selectedOptionsQualifiers = selectedJSON.getJSONArray("variantOptionQualifiers");
                        // A selection is only taken when it also has exactly two qualifiers,
                        // matching the rule for variant options above.
                        if (selectedOptionsQualifiers.length() == 2) {
                            selectedOptions = new SelectedOptionsData(selectedJSON);
                        }
                    }
                }
            }

            // Features from every classification are gathered into one list, but
            // classificationName is overwritten on each pass, so the last classification's name,
            // or "", remains.
            productFeatures = new ArrayList<>();
            if (productJSON.has("classifications")) {
                JSONArray classifications = productJSON.getJSONArray("classifications");
                for (int i = 0; i < classifications.length(); i++) {
                    JSONObject classificationObject = classifications.getJSONObject(i);
                    if (classificationObject.has("features")) {
                        JSONArray features = classificationObject.getJSONArray("features");
                        for (int j = 0; j < features.length(); j++) {
                            JSONObject featureJSON = features.getJSONObject(j);
                            ProductFeatureData productFeature = new ProductFeatureData(featureJSON.toString());
                            productFeatures.add(productFeature);
                        }
                    }
                    if (classificationObject.has("name")) {
                        classificationName = classificationObject.getString("name");
                    } else {
                        classificationName = "";
                    }
                }
            }

            unit = "";
            if (productJSON.has("unit")) {
                unit = productJSON.getString("unit");
            }

            sapEAN = "";
            if (productJSON.has("sapEAN")) {
                sapEAN = productJSON.getString("sapEAN");
            }

            productStatusLetter = "";
            if (productJSON.has("productStatus")) {
                productStatusLetter = productJSON.getString("productStatus");
            }

        } catch (JSONException e) {
            // The error is only printed; the caller gets a partly filled object and no exception.
            e.printStackTrace();
        }
    }

    /**
     * The only getter that turns null into "", because constructors other than the JSON one can
     * leave the name unset.
     */
    public String getProductName() {
        if (productName == null) {
            return "";
        } else {
            return productName;
        }
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public SpannableString getProductStrikePrice() {
        return productStrikePrice;
    }

    public String getProductSummary() {
        return productSummary;
    }

    public int getProductStockLevel() {
        return productStockLevel;
    }

    public String getStockLevelStatus() {
        return stockLevelStatus;
    }

    public String getRating() {
        return rating;
    }

    public String getMainImageURL() {
        return mainImageURL;
    }

    public ArrayList<ProductImageData> getProductImages() {
        return productImages;
    }

    public boolean isPrinted() {
        return printed;
    }

    public void setPrinted(boolean printed) {
        this.printed = printed;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public ArrayList<ProductFeatureData> getProductFeatures() {
        return productFeatures;
    }

    public void setProductFeatures(ArrayList<ProductFeatureData> productFeatures) {
        this.productFeatures = productFeatures;
    }

    public String getClassificationName() {
        return classificationName;
    }

    public String getUnit() {
        return unit;
    }

    public String getSapEAN() {
        return sapEAN;
    }

    public String getProductStatusLetter() {
        return productStatusLetter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in ProductData(Parcel); adding, removing or
        // moving a field in one place without the other misreads every later field.
        dest.writeString(this.productName);
        dest.writeString(this.productCode);
        dest.writeString(this.productDescription);
        dest.writeString(this.productPrice);
        dest.writeString(this.productSummary);
        dest.writeInt(this.productStockLevel);
        dest.writeString(this.stockLevelStatus);
        // A presence byte, 0x01 for a list and 0x00 for null, comes before each list, so null
        // survives the round trip instead of becoming an empty list.
        if (productImages == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(this.productImages);
        }
        dest.writeString(this.rating);
        dest.writeString(this.mainImageURL);

        if (baseOptions == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(this.baseOptions);
        }

        if (variantOptions == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(this.variantOptions);
        }

        // writeValue records the type as well, so a null selectedOptions reads back as null.
        dest.writeValue(this.selectedOptions);

        dest.writeByte((byte) (this.printed ? 0x01 : 0x00));
        dest.writeByte((byte) (this.selected ? 0x01 : 0x00));
        dest.writeDouble(this.quantity);

        if (productFeatures == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(this.productFeatures);
        }

        // The strike price keeps its strikethrough span through the parcel.
        TextUtils.writeToParcel(productStrikePrice, dest, flags);
        dest.writeString(sapEAN);
        dest.writeString(productStatusLetter);

        // classificationName and unit are written last, so they come back as null when they were
        // null here.
        dest.writeString(classificationName);
        dest.writeString(unit);
    }

    /**
     * Reads the values in exactly the order writeToParcel wrote them, using each element class's
     * loader for the lists.
     */
    protected ProductData(Parcel in) {
        this.productName = in.readString();
        this.productCode = in.readString();
        this.productDescription = in.readString();
        this.productPrice = in.readString();
        this.productSummary = in.readString();
        this.productStockLevel = in.readInt();
        this.stockLevelStatus = in.readString();
        if (in.readByte() == 0x01) {
            this.productImages = new ArrayList<>();
            in.readList(this.productImages, ProductImageData.class.getClassLoader());
        } else {
            this.productImages = null;
        }
        this.rating = in.readString();
        this.mainImageURL = in.readString();

        if (in.readByte() == 0x01) {
            this.baseOptions = new ArrayList<>();
            in.readList(this.baseOptions, ProductBaseOptionsData.class.getClassLoader());
        } else {
            this.baseOptions = null;
        }

        if (in.readByte() == 0x01) {
            this.variantOptions = new ArrayList<>();
            in.readList(this.variantOptions, ProductVariantOptionsData.class.getClassLoader());
        } else {
            this.variantOptions = null;
        }

        this.selectedOptions = (SelectedOptionsData) in.readValue(SelectedOptionsData.class.getClassLoader());

        this.printed = in.readByte() != 0;
        this.selected = in.readByte() != 0;
        this.quantity = in.readDouble();

        if (in.readByte() == 0x01) {
            this.productFeatures = new ArrayList<>();
            in.readList(this.productFeatures, ProductFeatureData.class.getClassLoader());
        } else {
            this.productFeatures = null;
        }

        CharSequence strikePrice = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        // A null strike price, as left by the no-argument constructor, reads back as null;
        // otherwise the sequence is rewrapped so the strikethrough span is kept.
        this.productStrikePrice = strikePrice == null ? null : new SpannableString(strikePrice);
        this.sapEAN = in.readString();
        this.productStatusLetter = in.readString();

        this.classificationName = in.readString();
        this.unit = in.readString();
    }

    /**
     * Lets Android rebuild a ProductData, or an array of them, from a Parcel through the protected
     * constructor.
     */
    public static final Creator<ProductData> CREATOR = new Creator<ProductData>() {
        @Override
        public ProductData createFromParcel(Parcel source) {
            return new ProductData(source);
        }

        @Override
        public ProductData[] newArray(int size) {
            return new ProductData[size];
        }
    };

    @Override
    public boolean equals(Object object) {
        // Compares the catalogue fields only. Quantity, selection and printed flags, options,
        // features and the strike price do not affect equality.
        if (object instanceof ProductData) {
            ProductData other = (ProductData) object;

            return Objects.equals(productCode, other.productCode)
                    && Objects.equals(productName, other.productName)
                    && Objects.equals(productDescription, other.productDescription)
                    && Objects.equals(productPrice, other.productPrice)
                    && Objects.equals(productSummary, other.productSummary)
                    && productStockLevel == other.productStockLevel
                    && Objects.equals(stockLevelStatus, other.stockLevelStatus)
                    && equalLists(productImages, other.productImages)
                    && Objects.equals(rating, other.rating);
        } else {
            return false;
        }
    }

    /**
     * Equal products have equal codes, so the code alone gives a hash that agrees with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(productCode);
    }

    /**
     * A null list equals only another null list.
     */
    private boolean equalLists(ArrayList<ProductImageData> one, ArrayList<ProductImageData> two) {
        if (one == null || two == null) {
            return one == two;
        }

        if (one.size() != two.size()) {
            return false;
        }

        // ProductImageData declares no equals, so this compares image elements by reference; a
        // copy read back from a Parcel has new image objects and is only equal when both lists are
        // empty.
        return one.equals(two);
    }
}
