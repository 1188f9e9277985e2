package com.nortatra.mrbricolage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Holds the app colour and the options menu that opens settings, about us, personal details and
 * change password. A screen that inflates its own menu and then calls super gets these items after
 * its own; a screen that does not call super shows only its own.
 */
public class BaseActivity extends AppCompatActivity {
    protected int colorID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences colorSharedPrefs = getSharedPreferences("APP_COLOR", Context.MODE_PRIVATE);
        colorID = colorSharedPrefs.getInt("COLOR_ID", getColor(R.color.my_black));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.menu_about_us:
                startActivity(new Intent(this, AboutUsActivity.class));
                return true;
            case R.id.menu_personal_details:
                startActivity(new Intent(this, ChangePersonalDetailsActivity.class));
                return true;
            case R.id.menu_change_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
