/*
 * Shows the about screen. It applies the saved locale, styles the action bar, fills three info
 * rows from string resources and wires four contact buttons to one click handler. onClick picks
 * the action by view id. The app contact button opens an email chooser with recipient, subject and
 * empty body; the website button opens a web page; the marketing and HR buttons open a chooser
 * with only a recipient and log an event. The event logger created at the end of onCreate is what
 * onClick uses, so clicks depend on onCreate having finished.
 */
package com.nortatra.mrbricolage;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.nortatra.mrbricolage.helpers.Helper;
import com.nortatra.mrbricolage.helpers.MyEventLogger;

import java.util.Objects;

public class AboutUsActivity extends AppCompatActivity implements View.OnClickListener{
    private MyEventLogger eventLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied before setContentView so the inflated layout resolves its strings
        // in the chosen language.
        String lang = Helper.getLocale(this);
        Helper.setLocale(this, lang);
        setContentView(R.layout.activity_about_us);
        Helper.setActionBarTitle(this, getSupportActionBar(), getString(R.string.about_us_txt));
        Helper.setOverflowButtonColor(this, getColor(R.color.my_black));

        // Tints the stock back arrow black to match the title; if the drawable lookup returns
        // null, tinting is skipped and the default indicator stays.
        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        if(upArrow != null){
            upArrow.setColorFilter(getColor(R.color.my_black), PorterDuff.Mode.SRC_ATOP);
            // requireNonNull throws if this activity has no support action bar.
            Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(upArrow);
        }

        ScrollView aboutUsHolder = findViewById(R.id.about_us_scrollview);
        Helper.changeTextColor(aboutUsHolder, this, false);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout parent = findViewById(R.id.about_us_custom_views_holder);

        // Each row is inflated from the same template with no parent, so it takes its layout
        // params from the holder only when added below.
        ConstraintLayout aboutUsListItem = (ConstraintLayout) inflater.inflate(R.layout.custom_about_info_layout, null);
        TextView aboutUsItemNumber = aboutUsListItem.findViewById(R.id.custom_about_number);
        aboutUsItemNumber.setText(getString(R.string.first_stats_cell_number));
        TextView aboutUsItemTxt = aboutUsListItem.findViewById(R.id.custom_about_text);
        aboutUsItemTxt.setText(getString(R.string.first_stats_cell_txt));

        ConstraintLayout aboutUsListItem2 = (ConstraintLayout) inflater.inflate(R.layout.custom_about_info_layout, null);
        TextView aboutUsItemNumber2 = aboutUsListItem2.findViewById(R.id.custom_about_number);
        aboutUsItemNumber2.setText(getString(R.string.second_stats_cell_number));
        TextView aboutUsItemTxt2 = aboutUsListItem2.findViewById(R.id.custom_about_text);
        aboutUsItemTxt2.setText(getString(R.string.second_stats_cell_txt));

        ConstraintLayout aboutUsListItem3 = (ConstraintLayout) inflater.inflate(R.layout.custom_about_info_layout, null);
        TextView aboutUsItemNumber3 = aboutUsListItem3.findViewById(R.id.custom_about_number);
        aboutUsItemNumber3.setText(getString(R.string.third_stats_cell_number));
        TextView aboutUsItemTxt3 = aboutUsListItem3.findViewById(R.id.custom_about_text);
        aboutUsItemTxt3.setText(getString(R.string.third_stats_cell_txt));


        // Rows appear in the holder in the order they are added: first, second, third.
        parent.addView(aboutUsListItem);
        parent.addView(aboutUsListItem2);
        parent.addView(aboutUsListItem3);

        Button btnMarketing = findViewById(R.id.btn_marketing);
        Button btnHR = findViewById(R.id.btn_hr);
        Button btnAppsEmail = findViewById(R.id.btn_apps_email);
        Button btnAppsWebsite = findViewById(R.id.btn_apps_website);
        // All four buttons share this activity as listener; onClick tells them apart by view id.
        btnAppsEmail.setOnClickListener(this);
        btnAppsWebsite.setOnClickListener(this);
        btnMarketing.setOnClickListener(this);
        btnHR.setOnClickListener(this);

		eventLogger = new MyEventLogger(this);
		// Logged once per creation, so a configuration change that recreates the activity logs it
		// again.
		eventLogger.logFirebaseEvent("openAboutUs");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including unrecognised ones, so none are passed on to the
        // superclass handler.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_apps_email:
                // ACTION_SEND with EXTRA_EMAIL prefills the recipient; wrapping it in a chooser
                // lets the user pick the sending app each time.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "apps@devstudio.example" });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from Hardware Store Android App");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(emailIntent, "Feedback from Hardware Store App"));
                break;
            case R.id.btn_apps_website:
                // ACTION_VIEW on the parsed address hands the page to whatever app handles such
                // links.
                Intent intent= new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://apps.devstudio.example/"));
                startActivity(intent);
                break;
            case R.id.btn_marketing:
                final Intent marketingEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
                marketingEmailIntent.setType("plain/text");
                marketingEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "marketing@hardwarestore.example" });
                // The event is logged before the chooser opens, so it counts taps, not messages
                // actually sent.
                eventLogger.logFirebaseEvent("openMarketingLink");
                startActivity(Intent.createChooser(marketingEmailIntent, "Feedback from Hardware Store App"));
                break;
            case R.id.btn_hr:
                final Intent HREmailIntent = new Intent(android.content.Intent.ACTION_SEND);
                HREmailIntent.setType("plain/text");
                HREmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "hr@hardwarestore.example" });
                // Same flow as the marketing button, with a different recipient and event name.
                eventLogger.logFirebaseEvent("openHRLink");
                startActivity(Intent.createChooser(HREmailIntent, "Feedback from Hardware Store App"));
                break;
        }
    }
}
