/*
 * Runs the settings screen, where the user can pick English or Bulgarian, clear cached data and,
 * when isUserAuthorized is true, pick a backend server. The language choice is saved to the
 * "APP_LANGUAGE" preferences and applied by setLocale, which restarts this activity so every
 * string is reloaded. The server choice goes through a confirmation dialog into the "HYBRIS_PREFS"
 * preferences and then logs the user out to LoginActivity. markSelectedRow puts the single check
 * mark on the chosen row of either group. Back navigation goes to MainActivity rather than to the
 * previous screen.
 */
package com.nortatra.mrbricolage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nortatra.mrbricolage.helpers.Helper;
import com.nortatra.mrbricolage.helpers.MyEventLogger;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The English tick (index 0) and the Bulgarian tick (index 1). onCreate builds this list and
     * onClick reuses it, so markSelectedRow can clear both ticks before marking one.
     */
    private ArrayList<TextView> languageButtonsArrayList;
    /**
     * The "APP_LANGUAGE" store: onCreate reads LANG_LOCALE from it to place the initial tick, and
     * onClick writes the new choice to it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Assigned only inside the authorized branch of onCreate; the positive button of
     * showChangeServerDialog writes SERVER_SETTING and CLIENT_WEBSITE through it.
     */
    private SharedPreferences hybrisPreferences;
    /**
     * The root settings view, kept so onClick can run Helper.changeTextColor over it again after a
     * language change.
     */
    private LinearLayout holder;

    /**
     * These constants identify the tapped server row and are also the stored values of
     * SERVER_SETTING; an unset SERVER_SETTING reads as "PROD".
     */
    private static final String STG = "STG";
    private static final String PROD = "PROD";
        @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // run the method after onCreate() so that context is already initialized.
        String locale = Helper.getLocale(this);
        Helper.setLocale(this, locale);
        // setContentView comes after Helper.setLocale, so the inflated layout resolves its strings
        // in the stored language.
        setContentView(R.layout.activity_settings);
        holder = findViewById(R.id.settings_holder);
        Helper.changeTextColor(holder, this, false);
        sharedPreferences = getSharedPreferences("APP_LANGUAGE", Context.MODE_PRIVATE);
        // This flag decides whether the server rows get click handlers and ticks; as set to false,
        // the else branch hides server_label and server_table_layout.
        boolean isUserAuthorized = false;
        // Fallback for a first run, when LANG_LOCALE has never been stored, so the Bulgarian row
        // is ticked.
        String langDefault = "bg";
        TextView server_label = findViewById(R.id.settings_label1);
        TableLayout server_table_layout = findViewById(R.id.server_tablelayout);
        TextView language_label = findViewById(R.id.settings_label3);
        TextView cache_label = findViewById(R.id.settings_label5);
        Helper.setCustomFontBold(server_label, this);
        Helper.setCustomFontBold(language_label, this);
        Helper.setCustomFontBold(cache_label, this);
        TextView clearCache = findViewById(R.id.clear_cache_button);

        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.clearCachedData(getApplicationContext());
            }
        });
        // only for authorized users generate the servers table
        if (isUserAuthorized) {
            TableRow btn_staging = findViewById(R.id.settings_serverrow_staging);
            TableRow btn_production = findViewById(R.id.settings_serverrow_production);
            btn_staging.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showChangeServerDialog(STG);
                }
            });
            btn_production.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showChangeServerDialog(PROD);
                }
            });

            TextView stagingTick = findViewById(R.id.settings_staging_tick);
            TextView productionTick = findViewById(R.id.settings_production_tick);
            ArrayList<TextView> serverButtonsArrayList = new ArrayList<>();
            serverButtonsArrayList.add(stagingTick);
            serverButtonsArrayList.add(productionTick);
            hybrisPreferences = getSharedPreferences("HYBRIS_PREFS", Context.MODE_PRIVATE);
            String selectedServer = hybrisPreferences.getString("SERVER_SETTING", "PROD");
            if (selectedServer == null) {
                throw new AssertionError();
            }
            if (selectedServer.equals(STG)) {
                markSelectedRow(stagingTick, serverButtonsArrayList);
            } else if (selectedServer.equals(PROD)) {
                markSelectedRow(productionTick, serverButtonsArrayList);
            }
        } else {
            // hide the server settings completely for unauthorized users
            server_label.setVisibility(View.GONE);
            server_table_layout.setVisibility(View.GONE);
        }

        // The content of this table layout will always be shown for all users
        TableRow btn_english = findViewById(R.id.settings_languagerow_english);
        TableRow btn_bulgarian = findViewById(R.id.settings_languagerow_bulgarian);
        btn_english.setOnClickListener(this);
        btn_bulgarian.setOnClickListener(this);

        TextView englishTick = findViewById(R.id.settings_english_tick);
        TextView bulgarianTick = findViewById(R.id.settings_bulgarian_tick);
        languageButtonsArrayList = new ArrayList<>();
        languageButtonsArrayList.add(englishTick);
        languageButtonsArrayList.add(bulgarianTick);
        // Only the exact value "bg" ticks Bulgarian; a stored "en-GB", or any other string, ticks
        // English.
        String selectedLanguage = sharedPreferences.getString("LANG_LOCALE", langDefault);
        if (selectedLanguage == null) {
            throw new AssertionError();
        }
        if(selectedLanguage.equals("bg")) {
            markSelectedRow(bulgarianTick, languageButtonsArrayList);
        } else {
            markSelectedRow(englishTick, languageButtonsArrayList);
        }

        Helper.setActionBarTitle(this, getSupportActionBar(), getString(R.string.settings_txt));
        // The back arrow is tinted my_black before it is installed; if the drawable cannot be
        // loaded, the default indicator stays.
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        if (upArrow != null) {
            upArrow.setColorFilter(getColor(R.color.my_black), PorterDuff.Mode.SRC_ATOP);
            Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(upArrow);
        }
            // Every restart from setLocale creates this activity again, so a language change logs
            // openSettings once more.
            new MyEventLogger(SettingsActivity.this).logFirebaseEvent("openSettings");
    }

    /**
     * Handles taps on the two language rows. The starting values come from the JVM default locale:
     * "bg-BG" gives "bg" and the Bulgarian tick id, and anything else gives "en-GB". The tapped
     * row then overrides them. If a view that is neither row lands here, langTick stays a TextView
     * not attached to the screen, so no visible tick changes, but the locale-derived value is
     * still saved and applied.
     */
    @Override
    public void onClick(View v) {
        String langValue = "en-GB";
        int tickID = R.id.settings_english_tick;

        if(Locale.getDefault().toLanguageTag().equals("bg-BG")) {
            langValue = "bg";
            tickID = R.id.settings_bulgarian_tick;
        }
        TextView langTick = new TextView(this);

        if (v.getId() == R.id.settings_languagerow_english) {
            langValue = "en-GB";
            langTick = findViewById(R.id.settings_english_tick);
            tickID = R.id.settings_english_tick;
            markSelectedRow(langTick, languageButtonsArrayList);
        }
        if (v.getId() == R.id.settings_languagerow_bulgarian) {
            langValue = "bg";
            langTick = findViewById(R.id.settings_bulgarian_tick);
            tickID = R.id.settings_bulgarian_tick;
            markSelectedRow(langTick, languageButtonsArrayList);
        }
        langTick.setText("\u2713");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("LANG_LOCALE", langValue);
        editor.putInt("LANGUAGE_TICK_ID", tickID);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the activity restarted by setLocale already reads the new LANG_LOCALE.
        editor.apply();
        Helper.changeTextColor(holder, this, false);
        Helper.setActionBarTitle(this, getSupportActionBar(), getString(R.string.settings_txt));
        // setLocale finishes this activity, so the recoloring and title update just above last
        // only until the new instance replaces it.
        setLocale(langValue);
    }

    /**
     * Asks the user to confirm a server switch. Cancel only dismisses the dialog. Confirm saves
     * serverValue as SERVER_SETTING, sets CLIENT_WEBSITE to the URL for STG or PROD, clears the
     * stored password and logs out. Any value other than STG or PROD is saved as SERVER_SETTING
     * but leaves CLIENT_WEBSITE unchanged.
     */
    private void showChangeServerDialog(final String serverValue) {
        // Create a custom AlertDialog
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.change_server_txt));
        alertDialog.setMessage(getString(R.string.change_server_message));
        // Button for cancelling the dialog
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
        // Button for positive action
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.change_txt),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // save 'SERVER_SETTING' to the hybris preferences
                        SharedPreferences.Editor editor = hybrisPreferences.edit();
                        editor.putString("SERVER_SETTING", serverValue);
                        if(serverValue.equals(STG)) {
                            editor.putString("CLIENT_WEBSITE", "https://api.staging.example");
                        } else if(serverValue.equals(PROD)) {
                            editor.putString("CLIENT_WEBSITE", "https://api.production.example");
                        }
                        editor.apply();
                        // The stored password is cleared before logout, so LoginActivity starts
                        // without it.
                        Helper.clearUserPassword(getApplicationContext());
                        logout();
                    }
                });
        // color the negative button of the dialog with the app's color.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // AlertDialog buttons exist only once the dialog is shown, so the negative button
                // is colored in onShow; colorID comes from BaseActivity, since this class does not
                // declare it.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colorID);
            }
        });
        alertDialog.show();
    }

    // after confirmation of choosing new server, logout user and return to Login screen.
    private void logout(){
        Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK combined with CLEAR_TASK empties the current task, so pressing back on the
        // login screen cannot return to settings.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
    }

    // mark the selected row's text and unmark all others
    private void markSelectedRow(TextView tickSelected, ArrayList<TextView> buttonsArray) {
        for(TextView view: buttonsArray){
            view.setText("");
        }
        tickSelected.setText("\u2713");
    }

    /**
     * Persists lang through Helper.storeLocale and pushes it into the Resources configuration. It
     * then starts a fresh SettingsActivity and finishes this one, so the new onCreate inflates
     * everything in the new language.
     */
    public void setLocale(String lang) {
        Helper.storeLocale(this, lang);

        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        Intent refresh = new Intent(this, SettingsActivity.class);
        startActivity(refresh);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything means the options menu has no items.
        return true;
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP brings an existing MainActivity forward and closes the activities above it;
        // finish() removes this screen as well.
        Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivityIntent);
        finish();
    }
}
