/*
 * Holds the signed-in user's session and profile: token, type, names, uid, title, currency,
 * language, password, employee flag, point of service and printer. All values arrive at once
 * through the fourteen-argument constructor. Later setters can change the token, password, names,
 * title, uid, employee flag, point of service and printer, while the type, currency and language
 * fields keep their constructed values. The Parcelable pair carries every field in one fixed
 * order, so the write and read sides must change together.
 */
package com.nortatra.mrbricolage.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UserData implements Parcelable {

    private String user_token, user_type, first_name, last_name, uid, user_title, currency_symbol, currency_isocode, user_language_name, user_language_isocode, user_password;
    private boolean isEmployee;
    private String pointOfService;
    private String printer;

    public String getUser_token() {
        return user_token;
    }

    public String getUser_type() {
        return user_type;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getUid() {
        return uid;
    }

    public String getUser_title() {
        return user_title;
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public String getCurrency_isocode() {
        return currency_isocode;
    }

    public String getUser_language_name() {
        return user_language_name;
    }

    public String getUser_language_isocode() {
        return user_language_isocode;
    }

    public String getUser_password() {
        return user_password;
    }

    public boolean isEmployee() {
        return isEmployee;
    }

    public String getPointOfService() {
        return pointOfService;
    }

    public String getPrinter() {
        return printer;
    }

    /**
     * Stores each argument as given, without checks. The parameters follow the same order as the
     * parcel layout. Because thirteen of them are Strings, arguments passed in the wrong order
     * still compile, so callers must follow this sequence.
     */
    public UserData(String user_token, String user_type, String first_name, String last_name, String uid, String user_title, String currency_symbol, String currency_isocode, String user_language_name, String user_language_isocode, String user_password, boolean isEmployee, String pointOfService, String printer) {
        this.user_token = user_token;
        this.user_type = user_type;
        this.first_name = first_name;
        this.last_name = last_name;
        this.uid = uid;
        this.user_title = user_title;
        this.currency_symbol = currency_symbol;
        this.currency_isocode = currency_isocode;
        this.user_language_name = user_language_name;
        this.user_language_isocode = user_language_isocode;
        this.user_password = user_password;
        this.isEmployee = isEmployee;
        this.pointOfService = pointOfService;
        this.printer = printer;
    }

    public void setUser_token(String user_token) {
        this.user_token = user_token;
    }

    public void setUser_password(String user_password) {
        this.user_password = user_password;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setUser_title(String user_title) {
        this.user_title = user_title;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setEmployee(boolean employee) {
        isEmployee = employee;
    }

    public void setPointOfService(String pointOfService) {
        this.pointOfService = pointOfService;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    /**
     * Joins ten values with newlines, from the token to the language isocode, and leaves an empty
     * line between the title and the currency symbol. A null field appears as "null". The
     * password, employee flag, point of service and printer are not included.
     */
    @Override
    public String toString() {
        return getUser_token() + "\n" +
                getUser_type() + "\n" +
                getFirst_name() + "\n" +
                getLast_name() + "\n" +
                getUid() + "\n" +
                getUser_title() + "\n" +
                "\n" +
                getCurrency_symbol() + "\n" +
                getCurrency_isocode() + "\n" +
                getUser_language_name() + "\n" +
                getUser_language_isocode();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Swapping any two string
     * reads would silently exchange their values.
     */
    protected UserData(Parcel in) {
        user_token = in.readString();
        user_type = in.readString();
        first_name = in.readString();
        last_name = in.readString();
        uid = in.readString();
        user_title = in.readString();
        currency_symbol = in.readString();
        currency_isocode = in.readString();
        user_language_name = in.readString();
        user_language_isocode = in.readString();
        user_password = in.readString();
        // The boolean travels as a single byte; any value other than 0x00 counts as an employee.
        isEmployee = in.readByte() != 0x00;
        pointOfService = in.readString();
        printer = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_token);
        dest.writeString(user_type);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(uid);
        dest.writeString(user_title);
        dest.writeString(currency_symbol);
        dest.writeString(currency_isocode);
        dest.writeString(user_language_name);
        dest.writeString(user_language_isocode);
        dest.writeString(user_password);
        // Writes 0x01 for true and 0x00 for false, which matches the reader's comparison against
        // 0x00.
        dest.writeByte((byte) (isEmployee ? 0x01 : 0x00));
        dest.writeString(pointOfService);
        dest.writeString(printer);
    }

    /**
     * The Parcel machinery uses CREATOR to rebuild a UserData through the protected Parcel
     * constructor.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<UserData> CREATOR = new Parcelable.Creator<UserData>() {
        @Override
        public UserData createFromParcel(Parcel in) {
            return new UserData(in);
        }

        @Override
        public UserData[] newArray(int size) {
            return new UserData[size];
        }
    };
}
