/*
 * Shows the home screen after login, with four buttons that open the labels list, the store
 * catalog, or one shared scanner screen in notes or inventory mode. At creation it loads the
 * cached products from preferences into the static Helper.cachedProducts map. For one hard-coded
 * uid only, it checks for an immediate in-app update, restarts the flow whenever the update screen
 * returns without success, and on each resume reopens an update that is already in progress.
 */
package com.nortatra.mrbricolage;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nortatra.mrbricolage.data.ProductData;
import com.nortatra.mrbricolage.data.UserData;
import com.nortatra.mrbricolage.helpers.Helper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Objects;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private UserData myUser;
    /**
     * The code the update flow is started with; onActivityResult uses it to recognise results from
     * that flow.
     */
    private static final int MY_REQUEST_CODE = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String localeStr = Helper.getLocale(this);
        Helper.setLocale(this, localeStr);

        setContentView(R.layout.activity_main);

        ActionBar supportActionBar = getSupportActionBar();
        Objects.requireNonNull(supportActionBar).setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        supportActionBar.setCustomView(R.layout.custom_actionbar);

        Button btn_labels = findViewById(R.id.btn_labels);
        btn_labels.setOnClickListener(this);

        Button btn_notes = findViewById(R.id.btn_notes);
        btn_notes.setOnClickListener(this);

        Button btn_inventory = findViewById(R.id.btn_inventory);
        btn_inventory.setOnClickListener(this);

        Button btn_store = findViewById(R.id.btn_store);
        btn_store.setOnClickListener(this);

        // Runs before any screen can be opened from here, so Helper.cachedProducts is set by the
        // time they start.
        loadCachedProducts();

        myUser = Helper.getUserData(this);

        // Update checks run only for one specific uid, not for other accounts.
        if (myUser != null && myUser.getUid().equals("qa.account@vendor.example")) {
            checkForAppUpdate();
        }
    }

    /**
     * Asks the update manager for the current update info and, if an update is available and may
     * be installed as IMMEDIATE, starts that flow for a result.
     */
    private void checkForAppUpdate() {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
        final Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Both conditions are needed: an update must exist and must be allowed as the
                // IMMEDIATE type.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                MainActivity.this,
                                MY_REQUEST_CODE
                        );
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == MY_REQUEST_CODE) {
            // A cancelled or failed update checks again, which restarts the immediate flow while
            // an update is still available.
            if (resultCode != RESULT_OK) {
                Log.d("UPDATE RESULT", "Update flow failed! Result code: " + resultCode);

                checkForAppUpdate();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        myUser = Helper.getUserData(this);
        // Same uid gate as onCreate, so other accounts never reach the update manager.
        if (myUser != null && myUser.getUid().equals("qa.account@vendor.example")) {
            final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());

            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                    // Only an update the app already started is picked up again here; new updates
                    // are handled by checkForAppUpdate.
                    if (appUpdateInfo.updateAvailability()
                            == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, MY_REQUEST_CODE);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Notes and inventory share one scanner screen; only the activity-type constant passed
        // differs.
        switch (v.getId()) {
            case R.id.btn_labels:
                openLabelsActivity();
                break;
            case R.id.btn_notes:
                openScannerActivity(Helper.NOTES_ACTIVITY);
                break;
            case R.id.btn_inventory:
                openScannerActivity(Helper.INVENTORY_ACTIVITY);
                break;
            case R.id.btn_store:
                openStoreActivity();
                break;
        }
    }

    /**
     * Leaves Helper.cachedProducts as an empty map when nothing is cached or the stored string is
     * empty, and otherwise as a copy of the decoded map.
     */
    private void loadCachedProducts() {
        SharedPreferences cachedProductsSP = getSharedPreferences("CACHED_PRODUCTS", Context.MODE_PRIVATE);
        String productsJSON = cachedProductsSP.getString("PRODUCTS_JSON", "");
        if (productsJSON != null) {
            if (productsJSON.length() > 0) {
                Gson gson = new Gson();
                // A TypeToken is needed because the generic HashMap<String, ProductData> type is
                // erased at runtime, and Gson would otherwise not know the value type.
                Type typeOfHashMap = new TypeToken<HashMap<String, ProductData>>() {
                }.getType();
                HashMap<String, ProductData> cachedHashMap = gson.fromJson(productsJSON, typeOfHashMap);
                Helper.cachedProducts = new HashMap<>(cachedHashMap);
            } else {
                Helper.cachedProducts = new HashMap<>();
            }
        } else {
            Helper.cachedProducts = new HashMap<>();
        }
    }

    private void openStoreActivity() {
        Intent storeIntent = new Intent(this, CatalogActivity.class);
        startActivity(storeIntent);
    }

    private void openLabelsActivity() {
        Intent labelsIntent = new Intent(this, LabelsListActivity.class);
        startActivity(labelsIntent);
    }

    private void openScannerActivity(int typeOfActivity) {
        Intent scannerIntent = new Intent(this, InventoryScannerActivity.class);
        // The scanner screen reads the "ACTIVITY_TYPE" extra to tell notes mode from inventory
        // mode.
        scannerIntent.putExtra("ACTIVITY_TYPE", typeOfActivity);
        startActivity(scannerIntent);
    }
}
