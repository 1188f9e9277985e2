/*
 * Runs a continuous camera barcode scanner that adds products to one of two lists, chosen by the
 * ACTIVITY_TYPE extra. A scan, or text typed into the code dialog, is sent to a search request.
 * The search's first hit is fetched in full by a second request; a typed six-digit code skips the
 * search and goes straight to that fetch. The full record leads to a quantity dialog, or first to
 * a dialog asking whether to add it again when the list already holds that code. Both requests
 * deliver results on background threads and pass UI work back through runOnUiThread, sharing one
 * progress dialog. Confirming a quantity stores the product through Helper, shows a toast, logs an
 * analytics event and refreshes the options menu.
 */
package com.nortatra.mrbricolage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.nortatra.mrbricolage.helpers.DecimalDigitsInputFilter;
import com.nortatra.mrbricolage.helpers.Helper;
import com.nortatra.mrbricolage.helpers.MyEventLogger;
import com.nortatra.mrbricolage.helpers.NetworkCallsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observer;
import rx.schedulers.Schedulers;

/**
 * Also acts as the scanner view's torch listener, so the flashlight button label follows the torch
 * state reported by the view.
 */
public class InventoryScannerActivity extends BaseActivity implements DecoratedBarcodeView.TorchListener {

    private DecoratedBarcodeView barcodeScannerView;
    private BeepManager beepManager;
    private CaptureManager capture;
    private Button switchFlashlightButton;
    private MyEventLogger eventLogger;
    /**
     * These two messages stay empty unless ACTIVITY_TYPE matches one of the two list types.
     * onCreate fills them, and the toast and duplicate dialog append them after the product name.
     */
    private String errorMessage = "";
    private String successMessage = "";
    /**
     * Written by both dialogs: the code dialog stores the typed code here, and the quantity dialog
     * later reuses it for the typed quantity, so it holds whichever was entered last.
     */
    private String productCodeInput;
    private ProgressDialog progressDialogSearching;
    /**
     * Holds Helper.NOTES_ACTIVITY or Helper.INVENTORY_ACTIVITY, or 0 when the extra is absent. It
     * selects the stored list, the analytics event names and the menu state.
     */
    private int typeOfActivity;
    /**
     * Tracks only the changes made through switchFlashlight; the button label instead follows the
     * onTorchOn and onTorchOff callbacks.
     */
    private boolean isFlashLightOn = false;
    /**
     * Milliseconds the barcode callback waits after an accepted scan before it takes another.
     */
    private static final int DELAY = 2000;
    private BarcodeCallback callback = new BarcodeCallback() {

        // Scans arriving within DELAY ms of the previous one are ignored
        private long lastTimestamp = 0;

        @Override
        public void barcodeResult(BarcodeResult result) {

            if (result.getText() != null) {
                // The window is measured from the last accepted scan, because ignored scans do not
                // move lastTimestamp. Example: a scan accepted at 10000 ms sets lastTimestamp to
                // 10000; one at 11500 gives 1500 < 2000 and is dropped; one at 12100 gives 2100
                // and goes through.
                if (System.currentTimeMillis() - lastTimestamp < DELAY) {
                    return;
                }
                lastTimestamp = System.currentTimeMillis();
            }

            beepManager.playBeepSoundAndVibrate();
            Log.d("BARCODE", result.getText());
            // true marks this as a camera scan, so a successful add logs the barcode variant of
            // the analytics event.
            searchForProductByBarcode(result.getText(), true);
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored locale is applied before setContentView, so the layout is inflated after the
        // locale step.
        String localeStr = Helper.getLocale(this);
        Helper.setLocale(this, localeStr);

        setContentView(R.layout.activity_inventory_scanner);

        eventLogger = new MyEventLogger(this);

        CoordinatorLayout scannerHolder = findViewById(R.id.scanner_holder);

        String titleText = "";
        // Defaults to 0 when the extra is missing. In that case neither branch below runs, the
        // title stays empty and no open event is logged.
        typeOfActivity = getIntent().getIntExtra("ACTIVITY_TYPE", 0);

        if (typeOfActivity == Helper.NOTES_ACTIVITY) {
            titleText = getString(R.string.notes_btn_txt);
            errorMessage = getString(R.string.error_already_added_to_notes);
            successMessage = getString(R.string.added_to_notes);

            eventLogger.logFirebaseEvent("openConsultantNote");
        } else if (typeOfActivity == Helper.INVENTORY_ACTIVITY) {
            titleText = getString(R.string.inventory_btn_txt);
            errorMessage = getString(R.string.error_already_added_to_inventory);
            successMessage = getString(R.string.added_to_inventory);

            eventLogger.logFirebaseEvent("openInventory");
        }

        Helper.setActionBarTitle(this, getSupportActionBar(), titleText);
        Helper.changeTextColor(scannerHolder, this, true);

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        barcodeScannerView.setTorchListener(this);

        // Starts continuous decoding, so the callback above is invoked for every decoded barcode,
        // not just the first.
        barcodeScannerView.decodeContinuous(callback);

        switchFlashlightButton = findViewById(R.id.switch_flashlight);

        // if the device does not have flashlight in its camera,
        // then remove the switch flashlight button...
        if (!hasFlash()) {
            switchFlashlightButton.setVisibility(View.GONE);
        } else {

            switchFlashlightButton.setText(getString(R.string.flashlight_on));
            switchFlashlightButton.setBackground(getDrawable(R.drawable.rounded_diagonals_button));
            switchFlashlightButton.setAllCaps(false);
            Helper.setCustomFont(switchFlashlightButton, this);
            switchFlashlightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    switchFlashlight();
                }
            });
        }

        // The CaptureManager drives the camera lifecycle for the scanner view. It is forwarded
        // onResume, onPause, onDestroy and onSaveInstanceState below, and initializeFromIntent
        // reads any scan settings carried in this activity's intent.
        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        beepManager = new BeepManager(this);

        // One dialog is shared by all lookups. It is shown by searchForProductByBarcode and
        // dismissed by whichever observer callback ends the lookup chain.
        progressDialogSearching = new ProgressDialog(this);
        progressDialogSearching.setMessage(getString(R.string.searching_for_product_msg));
        progressDialogSearching.setIndeterminate(false);
        // Not cancelable, so the user cannot close it by tapping away; only the observers, onPause
        // or onDestroy close it.
        progressDialogSearching.setCancelable(false);
    }

    /**
     * Queried through the application context; the result only decides whether the flashlight
     * button is shown.
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Toggles the torch based on the local flag, and the flag flips right after each call. The
     * button text changes later, when the view calls back onTorchOn or onTorchOff.
     */
    public void switchFlashlight() {

        if (isFlashLightOn) {
            barcodeScannerView.setTorchOff();
            isFlashLightOn = false;
        }
        else {
            barcodeScannerView.setTorchOn();
            isFlashLightOn = true;
        }
    }

    /**
     * Lets the user type a code instead of scanning. A non-empty entry is routed by its length; an
     * empty entry just closes the dialog.
     */
    private void showCodeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        TextView customTitle = new TextView(this);

        customTitle.setText(getString(R.string.search_by_product_code));
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        customTitle.setTextColor(getColor(R.color.brico_green));
        builder.setCustomTitle(customTitle);

        final EditText input = new EditText(this);
        input.setTextColor(getColor(R.color.brico_green));
        // Only digits can be typed, so the length check below decides between a product code and a
        // barcode-style search.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                productCodeInput = input.getText().toString().trim();
                if (productCodeInput.isEmpty()) {
                    dialog.cancel();
                } else if (productCodeInput.length() == 6) {
                    requestProductByCode(productCodeInput, false, "");
                } else {
                    // Any other length goes through the search first. Example: "3800123" searches,
                    // and the found code is then fetched with "3800123" passed on as barcode, so
                    // the manual event logs "3800123" as searchText.
                    searchForProductByBarcode(productCodeInput, false);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * searchQuery, isBarcodeSearch and barcode are not used to build the dialog. They are carried
     * only to choose which analytics event and value are logged when the quantity is confirmed.
     */
    private void showQuantityDialog(final ProductData productData,
                                    final String searchQuery,
                                    final boolean isBarcodeSearch,
                                    final String barcode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        TextView customTitle = new TextView(this);

        // The title combines the heading, the product name in quotes and the prompt, split over
        // lines by "\n\n" and "\n".
        String popupText = getString(R.string.quantity_title_txt) +
                "\n\n" + getString(R.string.item_word_txt) + " '" + productData.getProductName() + "' "
                + getString(R.string.product_found_txt) + "\n" + getString(R.string.quantity_popup_txt);
        customTitle.setText(popupText);
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        customTitle.setTextColor(getColor(R.color.brico_green));
        builder.setCustomTitle(customTitle);

        LinearLayout inputHolder = new LinearLayout(this);
        inputHolder.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams inputHolderParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        inputHolder.setLayoutParams(inputHolderParams);

        final EditText input = new EditText(this);
        input.setTextColor(getColor(R.color.brico_green));
        // Decimal numbers are allowed, and DecimalDigitsInputFilter(4,3) further limits what can
        // be typed into the field.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(4,3)});
        // The 0.45 and 0.55 weights split the horizontal row between the quantity field and the
        // unit label taken from the product.
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.45f);
        input.setLayoutParams(inputParams);
        input.setMaxWidth(input.getWidth());

        final TextView unitOfMeasure = new TextView(this);
        unitOfMeasure.setText(productData.getUnit());
        unitOfMeasure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        unitOfMeasure.setTextColor(getColor(R.color.brico_green));
        unitOfMeasure.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams infoTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.55f);
        unitOfMeasure.setLayoutParams(infoTextParams);

        inputHolder.addView(input);
        inputHolder.addView(unitOfMeasure);

        builder.setView(inputHolder);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                productCodeInput = input.getText().toString().trim();
                // An empty field, or a lone ".", is stored as quantity 0.0, so Double.valueOf gets
                // a parseable value in those two cases. Example: "2.5" is stored as 2.5, while "."
                // becomes 0.0.
                if (productCodeInput.isEmpty() || productCodeInput.equals(".")) {
                    productCodeInput = "0.0";
                }
                productData.setQuantity(Double.valueOf(productCodeInput));

                // The product is stored in the list chosen by typeOfActivity. Reaching this dialog
                // through the duplicate prompt also ends here, so the same code can be added more
                // than once.
                Helper.addProductToNotesInventoryList(InventoryScannerActivity.this,
                        productData, typeOfActivity);
                String productAdded = "'" + productData.getProductName() + "' " + successMessage;
                Toast.makeText(InventoryScannerActivity.this,
                        productAdded,
                        Toast.LENGTH_SHORT).show();

                // Forces onPrepareOptionsMenu to run again, so the second menu item becomes
                // enabled once the list is no longer empty.
                invalidateOptionsMenu();

                // The event name depends on the list type and on scan versus typed entry. For
                // typed entry, the logged searchText is the barcode when one was passed on from a
                // search, otherwise searchQuery, which requestProductByCode fills with the product
                // code.
                if (typeOfActivity == Helper.INVENTORY_ACTIVITY) {
                    if (isBarcodeSearch) {
                        eventLogger.logFirebaseEvent("addToInventoryBarcode",
                                "barcode",
                                barcode,
                                "productId",
                                productData.getProductCode());
                    } else {
                        if (barcode.isEmpty()) {
                            eventLogger.logFirebaseEvent("addToInventoryManual",
                                    "searchText",
                                    searchQuery,
                                    "productId",
                                    productData.getProductCode());
                        } else {
                            eventLogger.logFirebaseEvent("addToInventoryManual",
                                    "searchText",
                                    barcode,
                                    "productId",
                                    productData.getProductCode());
                        }
                    }
                } else {
                    // Any typeOfActivity other than INVENTORY_ACTIVITY, including the default 0,
                    // logs the consultant-list events.
                    if (isBarcodeSearch) {
                        eventLogger.logFirebaseEvent("addToConsultantListBarcode",
                                "barcode",
                                barcode,
                                "productId",
                                productData.getProductCode());
                    } else {
                        if (barcode.isEmpty()) {
                            eventLogger.logFirebaseEvent("addToConsultantListManual",
                                    "searchText",
                                    searchQuery,
                                    "productId",
                                    productData.getProductCode());
                        } else {
                            eventLogger.logFirebaseEvent("addToConsultantListManual",
                                    "searchText",
                                    barcode,
                                    "productId",
                                    productData.getProductCode());
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    // -- API calls --
    // Get product data
    private void requestProductByCode(final String productCode,
                                      final boolean isBarcodeSearch,
                                      final String barcode) {

        // Called before each request so the VolleyX default request queue exists for VolleyX.from.
        VolleyX.init(this);
        String url = NetworkCallsHelper.getProductDataURL(this, productCode);
        System.out.println("URL: " + url + "     " + productCode);

        VolleyX
                .from(new StringRequest(Request.Method.GET, url, null, null) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        Map<String, String> headersMap = new HashMap<>();
                        // Each request carries the stored user token as a bearer token in the
                        // Authorization header.
                        headersMap.put(
                                "Authorization",
                                "Bearer " + Helper
                                        .getUserData(InventoryScannerActivity.this
                                                .getApplicationContext())
                                        .getUser_token());

                        return headersMap;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .retry(10)
                .subscribe(new Observer<String>() {
                    // Each lookup keeps its own product, so lookups that overlap never read or
                    // overwrite each other's result.
                    private ProductData productData;

                    @Override
                    public void onCompleted() {

                        // onNext only stores the parsed product in this request's productData
                        // field. The decision is made here, once the stream ends, from what that
                        // field holds.
                        if (productData != null) {
                            // The duplicate check is made against the list for the current
                            // typeOfActivity, using the code from the fetched record rather than
                            // the code that was requested.
                            if (Helper.isNotesInventoryListContainingProductCode(
                                    InventoryScannerActivity.this,
                                    productData.getProductCode(),
                                    typeOfActivity)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialogSearching.dismiss();
                                        // The code that was requested is passed on as searchQuery,
                                        // and it is the manual-search value logged when no barcode
                                        // was passed in.
                                        showAlreadyAddedDialogAllowMultiple(InventoryScannerActivity.this,
                                                productData,
                                                errorMessage,
                                                productCode,
                                                isBarcodeSearch,
                                                barcode);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialogSearching.dismiss();
                                        showQuantityDialog(productData, productCode, isBarcodeSearch, barcode);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                        // Any failure that outlasts the retries is reported to the user as product
                        // not found, the same message used for an empty search.
                        InventoryScannerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialogSearching.dismiss();
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.error_product_not_found),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });

                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {

                        // The whole response body is handed to the ProductData string constructor;
                        // the quantity dialog and duplicate check then read fields from that
                        // object.
                        productData = new ProductData(s);
                    }
                });
    }

    /**
     * Runs a text search for a scanned or typed value and keeps only the first product in the
     * result. If one is found, its code is fetched in full by requestProductByCode.
     */
    private void searchForProductByBarcode(String scanningResult,
                                           final boolean isBarcodeSearch) {

        VolleyX.init(this);

        // Shown here but not in requestProductByCode, so only lookups that start with a search
        // show the searching dialog.
        progressDialogSearching.show();

        String urlTextQuery
                = NetworkCallsHelper.searchSpecificProductURL(
                        this,
                scanningResult,
                0);
        System.out.println("URL B: " + urlTextQuery + "     " + productCodeInput);

        // Kept as a final copy so the observer can pass the original scanned or typed text to
        // requestProductByCode for event logging.
        final String barcode = scanningResult;
        VolleyX
                .from(new StringRequest(Request.Method.GET, urlTextQuery, null, null) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headersMap = new HashMap<>();
                        headersMap.put(
                                "Authorization",
                                "Bearer " + Helper
                                        .getUserData(InventoryScannerActivity.this.getApplicationContext())
                                        .getUser_token());

                        return headersMap;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .retry(10)
                .subscribe(new Observer<String>() {
                    // Each lookup keeps its own product, so lookups that overlap never read or
                    // overwrite each other's result.
                    private ProductData productData;

                    @Override
                    public void onCompleted() {

                        // A null field here means the search returned an empty or unreadable
                        // "products" array.
                        // The search result carries only summary fields, so the full record is
                        // fetched by its code, with the scanned or typed text passed on as barcode
                        // for event logging.
                        if (productData != null) {
                            progressDialogSearching.dismiss();
                            requestProductByCode(productData.getProductCode(),
                                    isBarcodeSearch,
                                    barcode);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialogSearching.dismiss();
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.error_product_not_found),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                        InventoryScannerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialogSearching.dismiss();
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.error_product_not_found),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });

                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {

                        try {
                            // The body goes through Helper.fixText before parsing. A missing
                            // "products" array throws JSONException and leaves productData null,
                            // which is reported as not found.
                            JSONObject jsonObject = new JSONObject(Helper.fixText(s));
                            JSONArray list = jsonObject.getJSONArray("products");

                            if (list.length() > 0) {
                                String product_image_url = "";
                                // Only the first entry of the array is used; later hits are
                                // ignored.
                                JSONObject product = list.getJSONObject(0);

                                String product_name = "";
                                if (product.has("name")) {
                                    product_name = product.getString("name");
                                }

                                // code is the one required key. If it is missing, getString
                                // throws, the catch below prints the trace, and productData stays
                                // null: not found.
                                String product_code = product.getString("code");
                                if (product.has("images")) {
                                    JSONArray imagesArray = product.getJSONArray("images");

                                    JSONObject imageJSON;
                                    String imageType, format;
                                    String imageURL;

                                    // Every image entry must have format, imageType and url, or
                                    // getString throws and the whole product is treated as not
                                    // found. Matching ignores case, and if several entries are
                                    // product/primary the last one wins; with no match the image
                                    // URL stays empty.
                                    for (int j = 0; j < imagesArray.length(); j++) {
                                        imageJSON = imagesArray.getJSONObject(j);

                                        format = imageJSON.getString("format");
                                        imageType = imageJSON.getString("imageType");
                                        imageURL = imageJSON.getString("url");

                                        if (format.toLowerCase().equals("product") &&
                                                imageType.toLowerCase().equals("primary")) {
                                            product_image_url = imageURL;
                                        }
                                    }
                                }

                                String product_summary = "";
                                if (product.has("summary")) {
                                    product_summary = product.getString("summary");
                                }

                                // Price defaults to 0 when absent. Strike price instead stays
                                // Double.NEGATIVE_INFINITY when there is no strikePrice key, and
                                // both read the nested "value" field.
                                double product_price_lev = 0;
                                if (product.has("price")) {
                                    JSONObject priceJSON = product.getJSONObject("price");
                                    product_price_lev = priceJSON.getDouble("value");
                                }

                                double product_strike_price_lev = Double.NEGATIVE_INFINITY;
                                if (product.has("strikePrice")) {
                                    JSONObject strikePriceJSON = product.getJSONObject("strikePrice");
                                    product_strike_price_lev = strikePriceJSON.getDouble("value");
                                }

                                // The rating stays a string and defaults to "0" when averageRating
                                // is absent.
                                String rating = "0";
                                if (product.has("averageRating")) {
                                    rating = product.getString("averageRating");
                                }
                                productData = new ProductData(
                                        product_name,
                                        product_code,
                                        product_image_url,
                                        product_summary,
                                        product_price_lev,
                                        product_strike_price_lev,
                                        rating);
                            } else {
                                productData = null;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Drives the enabled state of the menu item in onPrepareOptionsMenu for the current list type.
     */
    private boolean isInventoryNotesListEmpty(int listType) {
        return Helper.getNotesInventoryList(this, listType).isEmpty();
    }

    /**
     * Shown when the fetched code is already in the list. Yes reopens the quantity dialog with the
     * same search and logging arguments, so confirming it adds another entry; No just closes the
     * prompt.
     */
    public void showAlreadyAddedDialogAllowMultiple(final Context context,
                                                    final ProductData productData, String errorMessage,
                                                    final String searchQuery,
                                                    final boolean isBarcodeSearch,
                                                    final String barcode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);

        TextView customTitle = new TextView(context);
        String popupText = context.getString(R.string.item_word_txt) + " '" + productData.getProductName() + "' "
                + errorMessage + "\n\n" + context.getString(R.string.replace_error_message);
        customTitle.setText(popupText);
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextColor(context.getColor(R.color.brico_green));
        builder.setCustomTitle(customTitle);

        builder.setNegativeButton(getString(R.string.no_txt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(getString(R.string.yes_txt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                showQuantityDialog(productData, searchQuery, isBarcodeSearch, barcode);
            }
        });

        final AlertDialog dialog = builder.create();
        // Button colors are set in the show listener because AlertDialog.getButton only returns
        // the buttons once the dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.brico_green));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.brico_red));
            }
        });

        dialog.show();
    }

    /**
     * Called by the scanner view when the torch turns on; the label switches to the turn-off text.
     */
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

    /**
     * Stopping the shared VolleyX queue here, and again in onDestroy, halts its request
     * dispatching while the screen is not in the foreground. The progress dialog is cancelled so
     * it is not left open.
     */
    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();

        if (progressDialogSearching != null && progressDialogSearching.isShowing())
            progressDialogSearching.cancel();

        if (VolleyX.DEFAULT_REQUESTQUEUE != null) {
            VolleyX.DEFAULT_REQUESTQUEUE.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();

        if (progressDialogSearching != null && progressDialogSearching.isShowing())
            progressDialogSearching.cancel();

        if (VolleyX.DEFAULT_REQUESTQUEUE != null) {
            VolleyX.DEFAULT_REQUESTQUEUE.stop();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    /**
     * The scanner view gets the first chance at each key event; the default activity handling runs
     * only when the view does not consume it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return barcodeScannerView.onKeyDown(keyCode, event)
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu comes from custom_menu_inventory; onPrepareOptionsMenu relies on it having at
        // least two items.
        getMenuInflater().inflate(R.menu.custom_menu_inventory, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The second item is dimmed to alpha 135 of 255 and disabled while the list for
        // typeOfActivity is empty. It is fully opaque and enabled otherwise.
        if (isInventoryNotesListEmpty(typeOfActivity)) {
            menu.getItem(1).getIcon().setAlpha(135);
            menu.getItem(1).setEnabled(false);
        } else {
            menu.getItem(1).getIcon().setAlpha(255);
            menu.getItem(1).setEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.finish_adding:
                // Opens the list screen for the same list type by passing typeOfActivity under the
                // same ACTIVITY_TYPE key this activity reads.
                Intent intent = new Intent(this, InventoryNotesListActivity.class);
                intent.putExtra("ACTIVITY_TYPE", typeOfActivity);
                startActivity(intent);
                return true;
            case R.id.add_item_by_code:
                showCodeDialog();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            // Unknown items are still passed to the superclass, but this method reports them as
            // handled by returning true.
            default:
                super.onOptionsItemSelected(item);
                return true;
        }
    }
}
