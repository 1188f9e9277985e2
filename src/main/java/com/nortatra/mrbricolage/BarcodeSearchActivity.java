/*
 * Runs a full-screen barcode scanner. A CaptureManager bound to the scanner view is configured
 * from the launching intent, and the activity forwards resume, pause, state saving and destroy to
 * it so the camera follows the activity lifecycle. A flashlight button, hidden on devices without
 * a camera flash, toggles the torch, and the view's torch callbacks update the button label.
 * Pausing or destroying also stops the shared VolleyX request queue when one exists.
 */
package com.nortatra.mrbricolage;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.github.yangweigbh.volleyx.VolleyX;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.nortatra.mrbricolage.helpers.Helper;

public class BarcodeSearchActivity extends BaseActivity implements DecoratedBarcodeView.TorchListener{


    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    private Button switchFlashlightButton;
    private boolean isFlashLightOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String lang = Helper.getLocale(this);
        Helper.setLocale(this, lang);
		setContentView(R.layout.activity_barcode_search);

		LabelsListActivity.isRefreshed = true;

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        capture = new CaptureManager(this, barcodeScannerView);
        // Passing savedInstanceState restores what onSaveInstanceState stored through the capture
        // manager.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // Called after initialisation so decoding uses the settings read from the intent.
        capture.decode();
        CoordinatorLayout scannerHolder = findViewById(R.id.scanner_holder);

		Helper.setActionBarTitle(this, getSupportActionBar(), getString(R.string.search_by_barcode));
		barcodeScannerView.setTorchListener(this);
		Helper.changeTextColor(scannerHolder, this, true);

        switchFlashlightButton = findViewById(R.id.switch_flashlight);
        if (!hasFlash()) {
            switchFlashlightButton.setVisibility(View.GONE);
        } else {
            switchFlashlightButton.setText(getString(R.string.flashlight_on));
            // Only reached when a flash exists, so the click listener is never set on a hidden
            // button.
            switchFlashlightButton.setBackground(getDrawable(R.drawable.rounded_diagonals_button));
            switchFlashlightButton.setAllCaps(false);
            Helper.setCustomFont(switchFlashlightButton, this);
            switchFlashlightButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    switchFlashlight();
                }
            });
        }
    }

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void switchFlashlight() {
        // isFlashLightOn records the requested state; the button label changes only when the view
        // reports the torch change through onTorchOn or onTorchOff.
        if (isFlashLightOn) {
			barcodeScannerView.setTorchOff();
            isFlashLightOn = false;
        } else {
			barcodeScannerView.setTorchOn();
            isFlashLightOn = true;
        }
    }

    @Override
    public void onTorchOn() {
        switchFlashlightButton.setText(getString(R.string.flashlight_off));
    }

    @Override
    public void onTorchOff() {
        switchFlashlightButton.setText(getString(R.string.flashlight_on));
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();

        // The queue is a shared static, so stopping it here stops queued network work from any
        // screen using it.
        if(VolleyX.DEFAULT_REQUESTQUEUE != null)
            VolleyX.DEFAULT_REQUESTQUEUE.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();

        if(VolleyX.DEFAULT_REQUESTQUEUE != null)
            VolleyX.DEFAULT_REQUESTQUEUE.stop();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        capture.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets first chance at each key; only keys it does not consume reach the
        // default handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
