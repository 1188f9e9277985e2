/*
 * Shows one store's details, taken from a StoreAvailabilityData passed in the "STORE_DATA" intent
 * extra. It displays the store name, then the address, town and phone, hiding each of these when
 * its data is empty. Below them it adds one inflated row per opening-time entry, each followed by
 * a separator. It then sets text colors, the title and a tinted up arrow, and logs an event that
 * carries the store name. The action-bar home button goes through onBackPressed.
 */
package com.nortatra.mrbricolage;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.nortatra.mrbricolage.data.StoreAvailabilityData;
import com.nortatra.mrbricolage.helpers.Helper;
import com.nortatra.mrbricolage.helpers.MyEventLogger;

import java.util.Objects;

public class StoreDetailedInformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // run the method after onCreate() so that context is already initialized.
        String locale = Helper.getLocale(this);
        Helper.setLocale(this, locale);
        setContentView(R.layout.activity_store_datailed_information);
        // The launching intent must carry a STORE_DATA extra of this type; with any other type,
        // the cast throws.
        StoreAvailabilityData storeData = (StoreAvailabilityData) getIntent().getExtras().get("STORE_DATA");
        ConstraintLayout mainConstraintLayout = findViewById(R.id.main_constraint_layout);
        TextView tvStoreName = findViewById(R.id.tv_storename);
        TextView tvStoreAddress = findViewById(R.id.tv_storeAddress);
        TextView tvStoreTown = findViewById(R.id.tv_storeTown);
        TextView tvStorePhone = findViewById(R.id.tv_storePhone);
        TextView tvHoursLabel = findViewById(R.id.tv_hours_label);

        tvStoreName.setText(storeData.getDisplayName());
        Helper.setCustomFontBold(tvStoreName, this);
        // show the text views that have data and hide those that don't.
        if(storeData.getAddressLine1().isEmpty() && storeData.getAddressLine2().isEmpty()) {
            tvStoreAddress.setVisibility(View.GONE);
        } else {
            tvStoreAddress.setVisibility(View.VISIBLE);
            String address = storeData.getAddressLine1() + " " + storeData.getAddressLine2();
            tvStoreAddress.setText(address);
            Helper.setCustomFont(tvStoreAddress, this);
        }

        if(storeData.getAddressTown().isEmpty()) {
            tvStoreTown.setVisibility(View.GONE);
        } else {
            tvStoreTown.setVisibility(View.VISIBLE);
            tvStoreTown.setText(storeData.getAddressTown());
            Helper.setCustomFont(tvStoreTown, this);
        }

        if(storeData.getAddressPhone().isEmpty()) {
            tvStorePhone.setVisibility(View.GONE);
        } else {
            tvStorePhone.setVisibility(View.VISIBLE);
            tvStorePhone.setText(storeData.getAddressPhone());
            Helper.setCustomFont(tvStorePhone, this);
        }

        tvHoursLabel.setText(getString(R.string.opening_hours_label));
        Helper.setCustomFontBold(tvHoursLabel, this);

        // generate the opening hours elements dynamically.
        LinearLayout openingHoursHolder = findViewById(R.id.opening_hours_holder);
        // Each entry adds two children to openingHoursHolder: the hour row and then a separator.
        // Three entries therefore give six views, with a separator after the last row too.
        // Inflating with a null parent means the row's root layout_ attributes are not applied.
        for (int i = 0; i < storeData.getOpeningTimesArrayList().size(); i++) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ConstraintLayout hourItem = (ConstraintLayout) inflater.inflate(R.layout.opening_hour_item, null);
            TextView tvWeekday = hourItem.findViewById(R.id.tv_weekday);
            tvWeekday.setText(storeData.getOpeningTimesArrayList().get(i).getWeekday());
            Helper.setCustomFontBold(tvWeekday, this);
            // An opening time of "08:00" and a closing time of "20:00" render as "08:00 - 20:00".
            String hours = storeData.getOpeningTimesArrayList().get(i).getOpeningTime() + " - " + storeData.getOpeningTimesArrayList().get(i).getClosingTime();
            TextView tvHours = hourItem.findViewById(R.id.tv_hours);
            tvHours.setText(hours);
            Helper.setCustomFont(tvHours, this);
            openingHoursHolder.addView(hourItem);
            openingHoursHolder.addView(Helper.getSeparator(this));
        }

        Helper.changeTextColor(mainConstraintLayout, this, true);
        Helper.setActionBarTitle(this, getSupportActionBar(), getString(R.string.store_details_title));
        // This asks for the options menu to be rebuilt after the title is set.
        this.invalidateOptionsMenu();
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        if (upArrow != null) {
            upArrow.setColorFilter(ContextCompat.getColor(this,R.color.my_black), PorterDuff.Mode.SRC_ATOP);
            Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(upArrow);
        }
        MyEventLogger eventLogger = new MyEventLogger(StoreDetailedInformationActivity.this);
        // The event records the store's display name under the "storeName" key.
        eventLogger.logFirebaseEvent("openStoreDetails", "storeName", storeData.getDisplayName());
    }

    /**
     * The home (up) button is routed to onBackPressed. Any other item is still passed to super,
     * but true is returned either way, so every item counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        super.onOptionsItemSelected(item);
        return true;
    }
}
