/*
 * Lets the user pick a label type, a paper format and a price-validity date for the products
 * marked as selected in the stored printing list, then posts those products to the printing API.
 * onCreate loads the list, gathers the selected product codes and quantities, and wires the
 * buttons. onClick keeps the chosen labelType and formatType in fields and, on the print button,
 * calls sendProductsForPrinting, which sends a JSON body with the user's bearer token. On success
 * a dialog marks the selected products as printed, clears every selection, saves the list and
 * closes the screen; on failure the server's first error or a general message is shown as a toast.
 */
package com.nortatra.mrbricolage;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nortatra.mrbricolage.data.ProductData;
import com.nortatra.mrbricolage.data.ProductIdQtyJSON;
import com.nortatra.mrbricolage.data.UserData;
import com.nortatra.mrbricolage.helpers.Helper;
import com.nortatra.mrbricolage.helpers.MyEventLogger;
import com.nortatra.mrbricolage.helpers.NetworkCallsHelper;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener, this activity, serves every button and the date text view; onClick tells them
 * apart by view id.
 */
public class PrintSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Format codes sent as formatType for the electrical-installation and paints buttons, next to
     * the plain "A4" to "A7" strings that onClick sets for the paper-size buttons.
     */
    private static final String FORMAT_EL_TOOLS = "G10";
    private static final String FORMAT_PAINTS = "B9";
    /**
     * Values of labelType passed into the printing URL; YELLOW_SMALL is the default that
     * initButtons sets.
     */
    private static final String TYPE_STICKER = "styker";
    private static final String TYPE_TECHNICAL = "technical";
    private static final String YELLOW_SMALL = "malki";
    private static final String YELLOW_LARGE = "golemi";
    /**
     * Sum of the quantities of the selected products, not the number of products; both the header
     * and the success dialog title show it.
     */
    private int countSelected = 0;
    /**
     * Shared by the default date and the date picker callback, so targetDate always has the
     * dd/MM/yyyy shape.
     */
    private DateFormat df;
    private ProgressDialog sendingProgressDialog;
    private TextView dateSelector;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    private Button btnYellowSmall, btnYellowLarge, btnTechnical, btnSticker,
            btnA4, btnA5, btnA6, btnA7, btnElInstallations, btnPaints, btnPrint;
    /**
     * Type buttons and size buttons are kept in groups so that a click can reset the highlight of
     * a whole group before marking one button green.
     */
    private ArrayList<Button> typeButtons, sizeButtons;
    /**
     * printType is assigned only in initButtons, where it is set to an empty string, and goes into
     * the URL as is.
     */
    private String labelType, printType, formatType, targetDate;
    /**
     * productsList is the full stored list; printingList receives only the selected products.
     */
    private ArrayList<ProductData> productsList, printingList;
    private ArrayList<String> productCodesList;
    /**
     * Code and quantity pairs that Helper.generateJSONForPrinting turns into the request body.
     */
    private ArrayList<ProductIdQtyJSON> productIdQtyJSONArrayList;
    private MyEventLogger eventLogger;
    private UserData myUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored locale is applied before setContentView, ahead of any layout inflation or
        // string lookup in this method.
        String localeStr = Helper.getLocale(this);
        Helper.setLocale(this, localeStr);
        setContentView(R.layout.activity_print_settings);
        //set default action bar title
        Helper.setActionBarTitle(this, getSupportActionBar(), getString(R.string.print_title));
        //set color to options menu
        Helper.setOverflowButtonColor(this, getColor(R.color.my_black));
        //set color to "up" action button
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        // The tint and the custom up indicator are applied only when the drawable resolves;
        // requireNonNull throws if the activity has no action bar.
        if (upArrow != null) {
            upArrow.setColorFilter(getColor(R.color.my_black), PorterDuff.Mode.SRC_ATOP);
            Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(upArrow);
        }
        LabelsListActivity.isRefreshed = true;
        myUser = Helper.getUserData(this);
        // A new list holding the same item objects; the success dialog changes flags on these
        // items and saves this list back.
        productsList = new ArrayList<>(Helper.getPrintingList(this));

        ConstraintLayout holderConstraint = findViewById(R.id.holder_constraint);
        //initialize product ids list (will be sent to the api)
        printingList = new ArrayList<>();
        productCodesList = new ArrayList<>();
        productIdQtyJSONArrayList = new ArrayList<>();
        //get counted and selected labels
        countSelected = getSelectedLabelsCount();
        TextView tvNumberOfLabels = findViewById(R.id.tv_number_of_labels);
        tvNumberOfLabels.setText(getProperHeaderMessage());
        dateSelector = findViewById(R.id.tv_date_selector);
        //get today's date and format anc show it on dateSelector's textview by default
        Calendar calendar = Calendar.getInstance();
        df = new SimpleDateFormat("dd/MM/yyyy");
        targetDate = df.format(calendar.getTime());
        dateSelector.setText(targetDate);
        dateSelector.setOnClickListener(this);
        // DatePicker months are zero-based like GregorianCalendar's, so the value passes through
        // unchanged: choosing the third month gives month 2, and df prints it as "03".
        mDateSetListener = (datePicker, year, month, day) -> {
            Date date = new GregorianCalendar(year, month, day).getTime();
            targetDate = df.format(date);
            dateSelector.setText(targetDate);
        };
        //progress dialog used while sending product list to Api
        sendingProgressDialog = new ProgressDialog(this);
        sendingProgressDialog.setMessage(getString(R.string.sending_products_for_print));
        sendingProgressDialog.setIndeterminate(true);
        sendingProgressDialog.setCancelable(false);
        //initialize button and group them in types and sizes
        initButtons();
        //change textview colors in the layout
        Helper.changeTextColor(holderConstraint, this, false);
        //init firebase event logger
        eventLogger = new MyEventLogger(this);
        eventLogger.logFirebaseEvent("openPrintSettings");
    }

    /**
     * Size buttons start disabled at half opacity because only the technical type enables them;
     * labelType starts as small yellow and formatType as empty, matching what the small yellow
     * click sets.
     */
    private void initButtons() {
        btnYellowSmall = findViewById(R.id.btn_yellow_small);
        btnYellowLarge = findViewById(R.id.btn_yellow_large);
        btnTechnical = findViewById(R.id.btn_technical);
        btnSticker = findViewById(R.id.btn_sticker);
        btnA4 = findViewById(R.id.btn_a4);
        btnA5 = findViewById(R.id.btn_a5);
        btnA6 = findViewById(R.id.btn_a6);
        btnA7 = findViewById(R.id.btn_a7);
        btnElInstallations = findViewById(R.id.btn_el_installation);
        btnPaints = findViewById(R.id.btn_paints);
        btnPrint = findViewById(R.id.btn_print);
        //set Listener to every button
        btnYellowSmall.setOnClickListener(this);
        btnYellowLarge.setOnClickListener(this);
        btnTechnical.setOnClickListener(this);
        btnSticker.setOnClickListener(this);
        btnA4.setOnClickListener(this);
        btnA5.setOnClickListener(this);
        btnA6.setOnClickListener(this);
        btnA7.setOnClickListener(this);
        btnElInstallations.setOnClickListener(this);
        btnPaints.setOnClickListener(this);
        btnPrint.setOnClickListener(this);
        //hold buttons in groups to facilitate them
        typeButtons = new ArrayList<>();
        sizeButtons = new ArrayList<>();
        typeButtons.add(btnYellowSmall);
        typeButtons.add(btnYellowLarge);
        typeButtons.add(btnTechnical);
        typeButtons.add(btnSticker);
        sizeButtons.add(btnA4);
        sizeButtons.add(btnA5);
        sizeButtons.add(btnA6);
        sizeButtons.add(btnA7);
        sizeButtons.add(btnElInstallations);
        sizeButtons.add(btnPaints);
        //set default backgrond to every button
        for (Button btn : sizeButtons) {
            btn.setBackground(getDrawable(R.drawable.square_white_button));
            btn.setEnabled(false);
            btn.setAlpha((float) 0.5);
        }
        //by default label type is small yellow labels
        labelType = YELLOW_SMALL;
        printType = "";
        formatType = "";
    }

    /**
     * A count of exactly 1 uses the singular word; any other count, including 0, uses the plural.
     * For example, countSelected 5 gives printing_txt + " 5 " + labels_plural.
     */
    private String getProperHeaderMessage() {
        String labels = getString(R.string.labels_plural);
        if (countSelected == 1) labels = getString(R.string.label_singular);
        return getString(R.string.printing_txt) + " " + countSelected + " " + labels;
    }

    /**
     * Walks productsList and, for each selected product, adds its quantity to the total and
     * appends it to printingList, productCodesList and productIdQtyJSONArrayList. Example:
     * selected products with quantities 2 and 3 plus one unselected product return 5, and each
     * list gains two entries.
     */
    private int getSelectedLabelsCount() {
        int counter = 0;
        for (int i = 0; i < productsList.size(); i++) {
            if (productsList.get(i).isSelected()) {
                counter += productsList.get(i).getQuantity();
                printingList.add(productsList.get(i));
                productCodesList.add(productsList.get(i).getProductCode());
                productIdQtyJSONArrayList.add(new ProductIdQtyJSON(productsList.get(i).getProductCode(),
                        productsList.get(i).getQuantity()));
            }
        }
        return counter;
    }

    /**
     * Reads labelType, printType, formatType and targetDate at the moment it is called, so the
     * print settings chosen before the press are the ones sent.
     */
    private void sendProductsForPrinting() {
        RequestQueue myRequestQueue = Volley.newRequestQueue(PrintSettingsActivity.this);
        // Built once and captured by getBody, so the request sends exactly this string.
        final String mRequestBody = Helper.generateJSONForPrinting(productIdQtyJSONArrayList);
        // The URL carries the user, point of service, printer and every print setting; the body
        // carries only product codes and quantities.
        String urlPrinting = NetworkCallsHelper.getPrintingRequestURL(this, myUser.getUid(), myUser.getPointOfService(),
                labelType, printType, formatType, targetDate, myUser.getPrinter());
        StringRequest myStringRequest = new StringRequest(Request.Method.POST, urlPrinting,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Each press makes its own queue, so its threads stop once it has answered.
                        myRequestQueue.stop();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendingProgressDialog.dismiss();
                                showPrintedSuccessfullyDialog();
                                eventLogger.logFirebaseEvent("sendPrintingList", "numOfProducts", String.valueOf(getSelectedLabelsCount()),
                                        "priceDateValidity", targetDate, "labelType", labelType, "paperSize", formatType);
                            }
                        });
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //This code is executed if there is an error.
                myRequestQueue.stop();
                // Three cases: the server answered, so its body is parsed for an error; there was
                // no answer and the request timed out, so a timeout toast is shown; any other
                // error only dismisses the progress dialog.
                if (error != null && error.networkResponse != null) {
                    String body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    // An empty error body shows no toast, only the stack trace.
                    if (body.length() > 0) {
                        try {
                            sendingProgressDialog.dismiss();
                            JSONObject jObj = new JSONObject(body);
                            JSONArray errorsArr = jObj.getJSONArray("errors");
                            // Only the first entry of "errors" is shown. A missing "errors" key or
                            // an empty array throws JSONException, and a general error is shown.
                            JSONObject errorJoDetails = errorsArr.getJSONObject(0);
                            //we will build string using errors details
                            StringBuilder errorStringBuilder = new StringBuilder();
                            boolean isBuilding = false;
                            // Example: {"message":"X","type":"Y"} gives "X\nY", only a type gives
                            // "Y", and an entry with neither key gives an empty toast.
                            if (errorJoDetails.has("message")) {
                                errorStringBuilder.append(errorJoDetails.getString("message"));
                                isBuilding = true;
                            }
                            if (errorJoDetails.has("type")) {
                                if (isBuilding) {
                                    errorStringBuilder.append("\n");
                                    isBuilding = false;
                                }
                                errorStringBuilder.append(errorJoDetails.getString("type"));
                            }
                            String errorMessage = errorStringBuilder.toString();
                            Log.e("ERROR", errorMessage);
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    }
                    error.printStackTrace();
                } else if (error != null && error.getClass() == TimeoutError.class) {
                    Toast.makeText(getApplicationContext(), "Timeout Error", Toast.LENGTH_LONG).show();
                }
                // Runs on every error path, including the timeout and no-response cases that don't
                // dismiss the dialog earlier.
                sendingProgressDialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // The API expects the stored user token as a bearer token on every print request.
                headers.put("Authorization", "Bearer " + myUser.getUser_token());
                return headers;
            }

            @Override
            public String getBodyContentType() {
                // Declares the JSON body that getBody supplies, in UTF-8 to match the bytes
                // encoded there.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return mRequestBody.getBytes(StandardCharsets.UTF_8);
            }
        };
        // The first attempt waits up to 90 seconds and one retry is allowed; with multiplier 1,
        // Volley adds the current timeout again, so the retry waits up to 180 seconds and the
        // progress dialog can stay up about 270 seconds in all.
        myStringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        90000,
                        1,
                        (float) 1)
        );
        //Add the request to the myRequestQueue
        myRequestQueue.add(myStringRequest);
    }

    /**
     * Not cancelable, so the OK button is the only way out, and that button is what records the
     * print and closes the screen.
     */
    public void showPrintedSuccessfullyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PrintSettingsActivity.this);
        builder.setCancelable(false);
        //set custom title
        TextView customTitle = new TextView(PrintSettingsActivity.this);
        // Uses countSelected, the quantity total, so three copies of one product read as 3 labels.
        String titleText = getString(R.string.labels_btn_txt) + " " + getString(R.string.for_txt) + " " + countSelected + " " + getString(R.string.added_for_print_successfully);
        customTitle.setText(titleText);
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextColor(getColor(R.color.brico_green));
        builder.setCustomTitle(customTitle);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //alter product printed variable for every selected product
                for (ProductData productData : productsList) {
                    if (productData.isSelected()) {
                        productData.setPrinted(true);
                    }
                    productData.setSelected(false);
                }
                // Saving before finish keeps the printed flags and cleared selections once this
                // screen closes.
                Helper.savePrintingList(getApplicationContext(), productsList);
                finish();
            }
        });
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow in the action bar behaves exactly like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The small yellow, large yellow and sticker cases highlight only the chosen type,
            // disable and dim every size button, and clear formatType, so these types are sent
            // with an empty format.
            case R.id.btn_yellow_small:
                for (Button btn : typeButtons) {
                    btn.setBackground(getDrawable(R.drawable.square_white_button));
                }
                btnYellowSmall.setBackground(getDrawable(R.drawable.square_green_button));
                labelType = YELLOW_SMALL;
                for (Button btn : sizeButtons) {
                    btn.setBackground(getDrawable(R.drawable.square_white_button));
                    btn.setEnabled(false);
                    btn.setAlpha((float) 0.5);
                }
                formatType = "";
                break;
            case R.id.btn_yellow_large:
                for (Button btn : typeButtons) {
                    btn.setBackground(getDrawable(R.drawable.square_white_button));
                }
                btnYellowLarge.setBackground(getDrawable(R.drawable.square_green_button));
                labelType = YELLOW_LARGE;
                for (Button btn : sizeButtons) {
                    btn.setBackground(getDrawable(R.drawable.square_white_button));
                    btn.setEnabled(false);
                    btn.setAlpha((float) 0.5);
                }
                formatType = "";
                break;
            // The technical type enables all size buttons and preselects A5, so a format is set
            // even if the user never touches a size button.
            case R.id.btn_technical:
                for (Button btn : typeButtons) {
                    btn.setBackground(getDrawable(R.drawable.square_white_button));
                }
                btnTechnical.setBackground(getDrawable(R.drawable.square_green_button));
                labelType = TYPE_TECHNICAL;
                formatType = "A5";
                for (Button btn : sizeButtons) {
                    btn.setBackground(getDrawable(R.drawable.square_white_button));
                    btn.setEnabled(true);
                    btn.setAlpha((float) 1);
                }
                btnA5.setBackground(getDrawable(R.drawable.square_green_button));
                System.out.println(
                        Helper.generateJSONForPrinting(productIdQtyJSONArrayList) +
                                "\n" + NetworkCallsHelper.getPrintingRequestURL(
                                this, myUser.getUid(), myUser.getPointOfService(), labelType,
                                printType, formatType, targetDate, myUser.getPrinter())
                );
                break;
            case R.id.btn_sticker:
                for (Button btn : typeButtons) {
                    btn.setBackground(getDrawable(R.drawable.square_white_button));
                }
                for (Button btn : sizeButtons) {
                    btn.setBackground(getDrawable(R.drawable.square_white_button));
                    btn.setEnabled(false);
                    btn.setAlpha((float) 0.5);
                }
                btnSticker.setBackground(getDrawable(R.drawable.square_green_button));
                labelType = TYPE_STICKER;
                formatType = "";
                break;
            // Size buttons change only the format and its highlight, never labelType; they can be
            // pressed only while enabled, which is after the technical type is chosen.
            case R.id.btn_a4:
                for (Button btn : sizeButtons) {
                    btn.setBackground(getDrawable(R.drawable.square_white_button));
                }
                btnA4.setBackground(getDrawable(R.drawable.square_green_button));
                formatType = "A4";
                break;
            case R.id.btn_a5:
                for (Button btn : sizeButtons) {
                    btn.setBackground(getDrawable(R.drawable.square_white_button));
                }
                btnA5.setBackground(getDrawable(R.drawable.square_green_button));
                formatType = "A5";
                break;
            case R.id.btn_a6:
                for (Button btn : sizeButtons) {
                    btn.setBackground(getDrawable(R.drawable.square_white_button));
                }
                btnA6.setBackground(getDrawable(R.drawable.square_green_button));
                formatType = "A6";
                break;
            case R.id.btn_a7:
                for (Button btn : sizeButtons) {
                    btn.setBackground(getDrawable(R.drawable.square_white_button));
                }
                btnA7.setBackground(getDrawable(R.drawable.square_green_button));
                formatType = "A7";
                break;
            case R.id.btn_el_installation:
                for (Button btn : sizeButtons) {
                    btn.setBackground(getDrawable(R.drawable.square_white_button));
                }
                btnElInstallations.setBackground(getDrawable(R.drawable.square_green_button));
                formatType = FORMAT_EL_TOOLS;
                break;
            case R.id.btn_paints:
                for (Button btn : sizeButtons) {
                    btn.setBackground(getDrawable(R.drawable.square_white_button));
                }
                btnPaints.setBackground(getDrawable(R.drawable.square_green_button));
                formatType = FORMAT_PAINTS;
                break;
            // The dialog is shown before the request is queued, and the logging below runs right
            // after queueing, before any response arrives.
            case R.id.btn_print:
                sendingProgressDialog.show();
                sendProductsForPrinting();
                //log the request json
                String exampleJSON = Helper.generateJSONForPrinting(productIdQtyJSONArrayList);
                String prettyJson = Helper.formatJson(exampleJSON);
                Helper.logLongString("MyTag", prettyJson);
                break;
            // The picker opens at today's date, not at the date already chosen; the picked date
            // reaches targetDate through mDateSetListener.
            case R.id.tv_date_selector:
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(
                        this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth,
                        mDateSetListener, year, month, day);
                dialog.show();
                break;
        }
    }
}
