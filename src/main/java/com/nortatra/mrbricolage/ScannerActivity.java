/*
 * Runs a camera screen that decodes barcodes continuously and turns each scan, or a number typed
 * into a dialog, into an HTTP product lookup; a product that is found goes into the printing list
 * kept by Helper unless its code is already there. Scans pass through the throttled callback to
 * searchForProductByBarcode, and typed numbers go through showCodeDialog to requestProductByCode
 * or to the same barcode search. Both lookups wrap a Volley GET with a bearer header in an Rx
 * Observable, retry it, build a ProductData in onNext and act on it in onCompleted, posting UI
 * work back to the main thread. One progress dialog is shared by all lookups: it is shown when a
 * request starts and closed by the callbacks, or when the screen pauses or is destroyed. The
 * CaptureManager must receive the activity's resume, pause, destroy and save-state calls to keep
 * the camera in step with the lifecycle.
 */
package com.nortatra.mrbricolage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.github.yangweigbh.volleyx.VolleyX;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.nortatra.mrbricolage.data.ProductData;
import com.nortatra.mrbricolage.helpers.Helper;
import com.nortatra.mrbricolage.helpers.MyEventLogger;
import com.nortatra.mrbricolage.helpers.NetworkCallsHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observer;
import rx.schedulers.Schedulers;

/**
 * Registers itself as the scanner view's torch listener, so the flashlight button label follows
 * the torch state through onTorchOn and onTorchOff rather than through switchFlashlight.
 */
public class ScannerActivity extends BaseActivity implements DecoratedBarcodeView.TorchListener {

    private DecoratedBarcodeView barcodeScannerView;
    private CaptureManager capture;
    private Button switchFlashlightButton;
    /**
     * Starts false, so the first press of the flashlight button calls setTorchOn.
     */
    private boolean isFlashLightOn = false;

    private BeepManager beepManager;
    /**
     * Holds the last trimmed text from the code dialog; requestProductByCode takes its own
     * parameter of the same name, which hides this field inside that method.
     */
    private String productCodeInput;

    /**
     * A single dialog shared by every lookup; overlapping lookups show and dismiss the same
     * instance.
     */
    private ProgressDialog progressDialogSearching;

    /**
     * Minimum gap in milliseconds between two accepted scans.
     */
    private static final int DELAY = 2000;

    private MyEventLogger eventLogger;

    /**
     * Passed to decodeContinuous, so it fires for every decode while the camera runs, not just
     * once; hence the time check below.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        // Updated only when a scan is accepted. With scans at 10000, 11500 and 12100 ms, the first
        // is accepted, the second is dropped (gap 1500 < 2000) and the third is accepted (gap
        // 2100), because the dropped scan did not move the timestamp. Starting at 0 lets the first
        // scan through.
        private long lastTimestamp = 0;

        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() != null) {
                // Prevent duplicate scans within DELAY ms during continuous scanning
                if ((System.currentTimeMillis() - lastTimestamp) < DELAY) {
                    return;
                }
                lastTimestamp = System.currentTimeMillis();

            }
            // The beep and vibration confirm an accepted scan before the network lookup starts.
            beepManager.playBeepSoundAndVibrate();

            Log.d("BARCODE", result.getText());
            // The raw decoded text is used unchanged as the barcode query.
            searchForProductByBarcode(result.getText());
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so any locale change made here is already in place when the
        // layout's strings are inflated.
        String localeStr = Helper.getLocale(this);
        Helper.setLocale(this, localeStr);

        setContentView(R.layout.activity_scanner);
        LabelsListActivity.isRefreshed = true;
        CoordinatorLayout scannerHolder = findViewById(R.id.scanner_holder);

        Helper.setActionBarTitle(this, getSupportActionBar(), getString(R.string.labels_title));
        Helper.changeTextColor(scannerHolder, this, true);

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        // The listener is set before decoding starts, so torch changes from the first frame onward
        // update the button label.
        barcodeScannerView.setTorchListener(this);
        barcodeScannerView.decodeContinuous(callback);

        switchFlashlightButton = findViewById(R.id.switch_flashlight);
        // Without a flash the button is removed, so switchFlashlight cannot be reached from the
        // UI.
        if (!hasFlash()) {
            switchFlashlightButton.setVisibility(View.GONE);
        } else {
            switchFlashlightButton.setText(getString(R.string.flashlight_on));
            switchFlashlightButton.setBackground(getDrawable(R.drawable.rounded_diagonals_button));
            switchFlashlightButton.setAllCaps(false);
            Helper.setCustomFont(switchFlashlightButton, this);
            switchFlashlightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchFlashlight();
                }
            });
        }

        // Created after decodeContinuous. initializeFromIntent reads scanning options from the
        // launching intent and from any saved state.
        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);

        beepManager = new BeepManager(this);

        progressDialogSearching = new ProgressDialog(this);
        progressDialogSearching.setMessage(getString(R.string.searching_for_product_msg));
        progressDialogSearching.setIndeterminate(false);
        // Not cancelable, so Back cannot close it; only the lookup callbacks, onPause or onDestroy
        // close it.
        progressDialogSearching.setCancelable(false);

        eventLogger = new MyEventLogger(this);
    }

    /**
     * Asks the package manager for the camera-flash system feature; it reports what the device
     * declares, not whether the torch can actually be turned on.
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Flips the stored state and tells the scanner view to match; the button text changes later,
     * in the torch callbacks.
     */
    public void switchFlashlight() {
        if (isFlashLightOn) {
            barcodeScannerView.setTorchOff();
            isFlashLightOn = false;
        } else {
            barcodeScannerView.setTorchOn();
            isFlashLightOn = true;
        }
    }

    /**
     * Builds a non-cancelable numeric input dialog whose OK button sends the trimmed text to one
     * of the two lookups according to its length.
     */
    private void showCodeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        TextView myMsg = new TextView(this);
        myMsg.setText(getString(R.string.search_by_product_code));
        myMsg.setPadding(20, 30, 20, 30);
        myMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        myMsg.setTextColor(getColor(R.color.brico_green));
        builder.setCustomTitle(myMsg);

        final EditText input = new EditText(this);
        input.setTextColor(getColor(R.color.brico_green));
        // Opens a numeric keyboard, so the typed text is normally digits only.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                productCodeInput = input.getText().toString().trim();

                // An empty entry closes the dialog without any request.
                if (productCodeInput.isEmpty()) {
                    dialog.cancel();
                } else if (productCodeInput.length() == 6) {
                    requestProductByCode(productCodeInput);
                } else { //fallback to barcode
                    searchForProductByBarcode(productCodeInput);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Looks up one product by its code and adds it to the printing list unless that code is
     * already in it. The result travels from onNext to onCompleted through the request's own
     * productData field, so onCompleted acts on what this request's answer held.
     */
    private void requestProductByCode(final String productCodeInput) {
        // VolleyX is initialised on every call, before VolleyX.from uses its default request
        // queue.
        VolleyX.init(this);

        progressDialogSearching.show();

        String url = NetworkCallsHelper.getProductDataURL(this, productCodeInput);
        // The Volley request becomes an Observable. The HTTP work runs on the io scheduler, the
        // observer callbacks run on a new thread, and retry(10) resubscribes after each error, so
        // onError arrives only after eleven failed attempts.
        VolleyX.from(new StringRequest(Request.Method.GET, url, null, null){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The token is read from the stored user data when Volley asks for the headers, so
                // it reflects the user data at send time.
                headers.put("Authorization", "Bearer " + Helper.getUserData(getApplicationContext()).getUser_token());
                return headers;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .retry(10) //10 retries
                .subscribe(new Observer<String>() {
                    // Each lookup keeps its own product, so lookups that overlap never read or
                    // overwrite each other's result.
                    private ProductData productData;

                    @Override
                    public void onCompleted() {
                        if (productData != null) {
                            // Duplicates are detected by product code, so the same product reached
                            // by code and by barcode is still added only once.
                            if (Helper.isPrintingListContainingProductCode(ScannerActivity.this, productData.getProductCode())) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialogSearching.dismiss();
                                        String errorMessage = getString(R.string.error_already_added_to_print);
                                        Helper.showAlreadyAddedDialog(ScannerActivity.this, productData, errorMessage);
                                    }
                                });

                            } else { // product isn't in the printing list yet
                                // Runs on the observer's background thread; only the dialog, toast
                                // and event logging are posted to the UI thread.
                                Helper.addProductToList(ScannerActivity.this, productData);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialogSearching.dismiss();

                                        String productAdded = "'" + productData.getProductName() + "' " + getString(R.string.added_to_printing);
                                        Toast.makeText(ScannerActivity.this, productAdded, Toast.LENGTH_SHORT).show();

                                        // Records both what the user typed and the code the server
                                        // returned, which can differ.
                                        eventLogger.logFirebaseEvent("addToPrintingListManual",
                                                "searchText", productCodeInput,
                                                "productId", productData.getProductCode());
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onError(final Throwable e) {
                        // The toast reads "not found" whatever the cause, whether a network
                        // failure, an HTTP error or a parsing exception.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialogSearching.dismiss();

                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.error_product_not_found),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        // The ProductData constructor is given the raw response body and builds
                        // the product from it.
                        productData = new ProductData(s);
                    }
                });
    }

    /**
     * Request an API call for searching for a product by barcode
     * @param barcode barcode
     */
    private void searchForProductByBarcode(final String barcode) {
        VolleyX.init(this);

        progressDialogSearching.show();

        String urlTextQuery = NetworkCallsHelper.searchSpecificProductURL(this, barcode, 0);
        VolleyX.from(new StringRequest(Request.Method.GET, urlTextQuery, null, null){
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization",
                                "Bearer " + Helper.getUserData(getApplicationContext()).getUser_token());
                        return headers;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .retry(10) //retries
                .subscribe(new Observer<String>() {
                    // Each lookup keeps its own product, so lookups that overlap never read or
                    // overwrite each other's result.
                    private ProductData productData;

                    @Override
                    public void onCompleted() {
                        if (productData != null) {
                            // Same duplicate check as in requestProductByCode, keyed on the code
                            // that the search response returned rather than on the scanned
                            // barcode.
                            if (Helper.isPrintingListContainingProductCode(ScannerActivity.this, productData.getProductCode())){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialogSearching.dismiss();
                                        String errorMessage = getString(R.string.error_already_added_to_print);
                                        Helper.showAlreadyAddedDialog(ScannerActivity.this, productData, errorMessage);
                                    }
                                });

                            } else { // product isn't in the printing list yet
                                // The product is added on the observer's background thread before
                                // the confirmation is posted to the UI thread.
                                Helper.addProductToList(ScannerActivity.this, productData);
                                progressDialogSearching.dismiss();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialogSearching.dismiss();

                                        String productAdded = "'" + productData.getProductName() + "' " + getString(R.string.added_to_printing);
                                        Toast.makeText(getApplicationContext(), productAdded, Toast.LENGTH_SHORT).show();

                                        eventLogger.logFirebaseEvent("addToPrintingListBarcode",
                                                "barcode", barcode,
                                                "productId", productData.getProductCode());
                                    }
                                });
                            }
                        } else {
                            // This branch covers an empty or unreadable product list, so the
                            // progress dialog is closed here as well.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialogSearching.dismiss();

                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.error_product_not_found),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(final Throwable e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialogSearching.dismiss();

                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.error_product_not_found),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        // Each field starts with the value it keeps when its key is absent. For
                        // example, an object holding only "code":"123" and a price of 12.5 gives
                        // the name "", that price, a strike price of negative infinity and the
                        // rating "0".
                        String product_name = "";
                        String product_code = "";
                        String product_image_url = "";
                        String product_summary = "";
                        double product_price_lev = 0.00;
                        double product_strike_price_lev = Double.NEGATIVE_INFINITY;
                        String rating = "0";

                        JSONArray productsArray;
                        try {
                            // Helper.fixText is applied to the body before parsing. If "products"
                            // is missing, getJSONArray throws, the catch only logs, and
                            // productData stays as it was.
                            JSONObject jsonObject = new JSONObject(Helper.fixText(s));
                            productsArray = jsonObject.getJSONArray("products");

                            if (productsArray.length() > 0) {
                                // Only the first product of the search result is used; any others
                                // are ignored.
                                JSONObject firstProductObj = productsArray.getJSONObject(0);

                                if (firstProductObj.has("name")) {
                                    product_name = firstProductObj.getString("name");
                                }

                                // "code" is required. If it is missing, getString throws, the
                                // catch only logs, and productData stays null: not found.
                                product_code = firstProductObj.getString("code");

                                //reading the image url
                                if (firstProductObj.has("images")) {
                                    JSONArray imagesArray = firstProductObj.getJSONArray("images");
                                    String format, imageType, imageURL;
                                    // Every image entry must have format, imageType and url, or
                                    // the exception aborts the whole parse. The match is
                                    // case-insensitive, and when several entries are
                                    // product/primary the last one wins.
                                    for (int j = 0; j < imagesArray.length(); j++) {
                                        JSONObject imageJSON = imagesArray.getJSONObject(j);
                                        format = imageJSON.getString("format");
                                        imageType = imageJSON.getString("imageType");
                                        imageURL = imageJSON.getString("url");

                                        if (format.toLowerCase().equals("product") &&
                                                imageType.toLowerCase().equals("primary")) {
                                            product_image_url = imageURL;
                                        }
                                    }
                                }

                                if (firstProductObj.has("summary")) {
                                    product_summary = firstProductObj.getString("summary");
                                }

                                if (firstProductObj.has("price")) {
                                    JSONObject priceJSON = firstProductObj.getJSONObject("price");
                                    // The price is read from the nested object's "value"; a price
                                    // object without "value" throws and ends the parse.
                                    product_price_lev = priceJSON.getDouble("value");
                                }

                                if (firstProductObj.has("strikePrice")) {
                                    JSONObject strikePricePriceJSON = firstProductObj.getJSONObject("strikePrice");
                                    product_strike_price_lev = strikePricePriceJSON.getDouble("value");
                                }

                                if (firstProductObj.has("averageRating")) {
                                    // The rating is kept as a string, so a numeric value such as
                                    // 4.5 becomes "4.5".
                                    rating = firstProductObj.getString("averageRating");
                                }

                                productData = new ProductData(product_name,
                                        product_code,
                                        product_image_url,
                                        product_summary,
                                        product_price_lev,
                                        product_strike_price_lev,
                                        rating);
                            } else {
                                // An empty product list leads onCompleted into its not-found
                                // branch.
                                productData = null;
                            }
                        } catch (JSONException e) {
                            // A parse failure is only logged; onCompleted still runs and decides
                            // based on productData.
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onTorchOn() {
        // Called by the scanner view whenever its torch turns on, so the label always offers the
        // opposite action.
        switchFlashlightButton.setText(getString(R.string.flashlight_off));
    }

    @Override
    public void onTorchOff() {
        switchFlashlightButton.setText(getString(R.string.flashlight_on));
    }

	@Override
    protected void onResume() {
        super.onResume();
        // Forwarded so that the capture manager resumes the camera and decoding along with the
        // activity.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarded so that the camera is released while the screen is not visible.
        capture.onPause();

        // Cancel the progress dialog
        if (progressDialogSearching != null && progressDialogSearching.isShowing()) {
            // Closes the dialog so that it is not left showing over a paused screen whose lookup
            // may never report back.
            progressDialogSearching.cancel();
        }

        // Stop any network calls
        if (VolleyX.DEFAULT_REQUESTQUEUE != null) {
            // Stops the shared Volley queue's dispatchers, so queued requests are not sent while
            // the screen is paused.
            VolleyX.DEFAULT_REQUESTQUEUE.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the capture manager release its resources before the dialog and the queue are
        // cleaned up.
        capture.onDestroy();

        // Cancel the progress dialog
        if (progressDialogSearching != null && progressDialogSearching.isShowing()) {
            progressDialogSearching.cancel();
        }

        // Stop any network calls
        if (VolleyX.DEFAULT_REQUESTQUEUE != null) {
            VolleyX.DEFAULT_REQUESTQUEUE.stop();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the capture manager's state, which initializeFromIntent reads back in onCreate.
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first and can consume it; only keys it leaves unhandled
        // reach the normal activity handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // This menu provides the add_item_by_code action handled in onOptionsItemSelected.
        inflater.inflate(R.menu.custom_menu_new_label_code, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar's up arrow behaves like the Back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            // Opens the manual entry dialog, which works alongside continuous scanning.
            case R.id.add_item_by_code:
                showCodeDialog();
                return true;

            // Other items still go to the base handling, and the method reports them as handled.
            default:
                super.onOptionsItemSelected(item);
                return true;
        }
    }
}
