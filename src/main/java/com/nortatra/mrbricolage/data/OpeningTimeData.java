/*
 * Holds one weekday's opening and closing hours, read from the weekDay key and the formattedHour
 * of the openingTime and closingTime objects. It implements Parcelable, and writeToParcel and the
 * Parcel constructor must use the same field order: weekday, opening, closing.
 */
package com.nortatra.mrbricolage.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class OpeningTimeData implements Parcelable {
    private String weekday;
    private String openingTime;
    private String closingTime;

    public OpeningTimeData(JSONObject weekdayObject) {
        // A missing key is printed and not rethrown. Fields read before the failure keep their
        // values and the later ones stay null.
        try {
            weekday = weekdayObject.getString("weekDay");
            JSONObject openingTimeObject = weekdayObject.getJSONObject("openingTime");
            openingTime = openingTimeObject.getString("formattedHour");
            JSONObject closingTimeObject = weekdayObject.getJSONObject("closingTime");
            closingTime = closingTimeObject.getString("formattedHour");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getWeekday() {
        return weekday;
    }

    public String getOpeningTime() {
        return openingTime;
    }

    public String getClosingTime() {
        return closingTime;
    }

    /**
     * The read order must match writeToParcel exactly, or the values end up in the wrong fields.
     */
    protected OpeningTimeData(Parcel in) {
        weekday = in.readString();
        openingTime = in.readString();
        closingTime = in.readString();
    }

    public static final Creator<OpeningTimeData> CREATOR = new Creator<OpeningTimeData>() {
        @Override
        public OpeningTimeData createFromParcel(Parcel in) {
            return new OpeningTimeData(in);
        }

        @Override
        public OpeningTimeData[] newArray(int size) {
            return new OpeningTimeData[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means that no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(weekday);
        dest.writeString(openingTime);
        dest.writeString(closingTime);
    }
}
