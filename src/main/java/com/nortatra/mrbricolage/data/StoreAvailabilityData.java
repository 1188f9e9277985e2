/*
 * Describes one store's stock for a product: its names, distance, address, map coordinates, stock
 * level and weekly opening times. The values are parsed from a store JSON object and passed
 * between components as a Parcelable. String fields start as empty strings, so a getter returns ""
 * rather than null when parsing stops early or the address block is absent, while the numeric
 * fields stay 0. writeToParcel and the Parcel constructor list the fields in the same order, with
 * a one-byte flag that tells whether the opening-times list follows.
 */
package com.nortatra.mrbricolage.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreAvailabilityData implements Parcelable {
    private String displayName="", formattedDistance="", name="";
    private String addressCountryIsocode="", addressCountryName ="", addressID="", addressLine1="", addressLine2="", addressPostalCode="", addressTown="", addressPhone="";

    private double latitude,longitude;
    private int stockLevel;
    private String stockLevelStatus="";

    private String openingHoursCode="";
    /**
     * This list is null only when parsing threw before the opening-hours list was created, or when
     * the object was rebuilt from a parcel whose flag byte was not 0x01. Otherwise it holds one
     * OpeningTimeData per day entry, in JSON order.
     */
    private ArrayList<OpeningTimeData> openingTimesArrayList;

    protected StoreAvailabilityData(Parcel in) {
        displayName = in.readString();
        formattedDistance = in.readString();
        name = in.readString();
        addressCountryIsocode = in.readString();
        addressCountryName = in.readString();
        addressID = in.readString();
        addressLine1 = in.readString();
        addressLine2 = in.readString();
        addressPostalCode = in.readString();
        addressTown = in.readString();
        addressPhone = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        stockLevel = in.readInt();
        stockLevelStatus = in.readString();
        openingHoursCode = in.readString();
        // A flag of 0x01 means writeToParcel wrote a list; any other value yields a null list,
        // which mirrors the null check on the writing side. OpeningTimeData's class loader is
        // passed so that readList can rebuild the elements.
        if (in.readByte() == 0x01) {
            openingTimesArrayList = new ArrayList<OpeningTimeData>();
            in.readList(openingTimesArrayList, OpeningTimeData.class.getClassLoader());
        } else {
            openingTimesArrayList = null;
        }
    }

    public StoreAvailabilityData(JSONObject storeObject){

        try {
            displayName=storeObject.getString("displayName");
            formattedDistance=storeObject.getString("formattedDistance");
            name=storeObject.getString("name");

            // The address block is optional; without it every address field keeps "". Inside it,
            // "id", "line1", "town" and "country" are required, and a missing one throws and skips
            // everything after it, including geoPoint, stock and opening hours. "line2",
            // "postalCode" and "phone" fall back to "".
            if(storeObject.has("address")){
                JSONObject addressObject=storeObject.getJSONObject("address");

                addressID=addressObject.getString("id");
                addressLine1=addressObject.getString("line1");

                if(addressObject.has("line2"))
                    addressLine2=addressObject.getString("line2");
                else
                    addressLine2="";

                if(addressObject.has("postalCode"))
                    addressPostalCode=addressObject.getString("postalCode");
                else
                    addressPostalCode="";

                addressTown=addressObject.getString("town");

                if(addressObject.has("phone"))
                    addressPhone=addressObject.getString("phone");
                else
                    addressPhone="";

                JSONObject countryObject=addressObject.getJSONObject("country");
                addressCountryIsocode=countryObject.getString("isocode");
                addressCountryName=countryObject.getString("name");

            }

            // geoPoint, stockInfo and openingHours are required and are read in this order. A
            // missing geoPoint therefore also leaves stock at 0 and the opening hours at their
            // defaults.
            JSONObject geoPointObject=storeObject.getJSONObject("geoPoint");
            latitude=geoPointObject.getDouble("latitude");
            longitude=geoPointObject.getDouble("longitude");

            JSONObject stockInfoObject=storeObject.getJSONObject("stockInfo");
            // getInt also accepts a numeric string, so "5" is stored as 5. A non-numeric value
            // throws and leaves stockLevel at 0.
            stockLevel=stockInfoObject.getInt("stockLevel");
            stockLevelStatus=stockInfoObject.getString("stockLevelStatusText");

            JSONObject openingHoursObject=storeObject.getJSONObject("openingHours");
            openingHoursCode=openingHoursObject.getString("code");

            JSONArray weekDayOpeningList=openingHoursObject.getJSONArray("weekDayOpeningList");
            // The list is created only after the "code" and "weekDayOpeningList" reads succeed. If
            // reading the entry at some index throws, the list keeps the days already added and
            // drops the rest.
            openingTimesArrayList=new ArrayList<>();
            for(int i=0; i<weekDayOpeningList.length(); i++){
                JSONObject dayObject=weekDayOpeningList.getJSONObject(i);
                OpeningTimeData openingTimeData=new OpeningTimeData(dayObject);
                openingTimesArrayList.add(openingTimeData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFormattedDistance() {
        return formattedDistance;
    }

    public String getName() {
        return name;
    }

    public String getAddressCountryIsocode() {
        return addressCountryIsocode;
    }

    public String getAddressID() {
        return addressID;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getAddressPostalCode() {
        return addressPostalCode;
    }

    public String getAddressTown() {
        return addressTown;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getStockLevel() {
        return stockLevel;
    }

    public String getStockLevelStatus() {
        return stockLevelStatus;
    }

    public String getAddressCountryName() {
        return addressCountryName;
    }

    public String getAddressPhone() {
        return addressPhone;
    }

    public String getOpeningHoursCode() {
        return openingHoursCode;
    }

    public ArrayList<OpeningTimeData> getOpeningTimesArrayList() {
        return openingTimesArrayList;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them. The list is preceded by
     * 0x00 when it is null and 0x01 otherwise, so the reader knows whether a list follows.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeString(formattedDistance);
        dest.writeString(name);
        dest.writeString(addressCountryIsocode);
        dest.writeString(addressCountryName);
        dest.writeString(addressID);
        dest.writeString(addressLine1);
        dest.writeString(addressLine2);
        dest.writeString(addressPostalCode);
        dest.writeString(addressTown);
        dest.writeString(addressPhone);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(stockLevel);
        dest.writeString(stockLevelStatus);
        dest.writeString(openingHoursCode);
        if (openingTimesArrayList == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(openingTimesArrayList);
        }
    }

    /**
     * The Parcel machinery uses CREATOR to rebuild instances through the protected Parcel
     * constructor.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<StoreAvailabilityData> CREATOR = new Parcelable.Creator<StoreAvailabilityData>() {
        @Override
        public StoreAvailabilityData createFromParcel(Parcel in) {
            return new StoreAvailabilityData(in);
        }

        @Override
        public StoreAvailabilityData[] newArray(int size) {
            return new StoreAvailabilityData[size];
        }
    };
}
