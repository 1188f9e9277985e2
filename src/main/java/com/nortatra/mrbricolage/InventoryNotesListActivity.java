/*
 * Shows a stored product list, either the notes list or the inventory list as chosen by the
 * ACTIVITY_TYPE extra, and lets the user select, change the quantity of, delete and send its items
 * for printing. The list is kept in storage reached through Helper. Each change is saved with
 * saveNotesInventoryList, and fillProductsList then reads the list back and rebuilds the rows, so
 * the field productsList is only a working copy that several methods reload. onPrepareOptionsMenu
 * enables menu items from the stored selection state and runs again after each
 * invalidateOptionsMenu. Sending posts product codes and quantities as JSON with a bearer token;
 * on success the stored list is emptied and the screen closes.
 */
package com.nortatra.mrbricolage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.nortatra.mrbricolage.data.ProductData;
import com.nortatra.mrbricolage.data.ProductIdQtyJSON;
import com.nortatra.mrbricolage.data.UserData;
import com.nortatra.mrbricolage.helpers.DecimalDigitsInputFilter;
import com.nortatra.mrbricolage.helpers.Helper;
import com.nortatra.mrbricolage.helpers.MyCustomTextView;
import com.nortatra.mrbricolage.helpers.MyEventLogger;
import com.nortatra.mrbricolage.helpers.NetworkCallsHelper;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryNotesListActivity extends AppCompatActivity {
    /**
     * Built once in onCreate and shown by sendList, so sendList relies on onCreate having run; it
     * is not cancelable, so only a response or an error listener dismisses it.
     */
    private ProgressDialog sendingProgressDialog;
    /**
     * Working copy of the stored list for the current type; fillProductsList, selectAllItems,
     * deleteItems and both isAny checks replace it with a fresh read, so indices captured by row
     * listeners refer to whichever copy is current when they fire.
     */
    private ArrayList<ProductData> productsList;
    /**
     * Read from the ACTIVITY_TYPE extra (0 if absent) and passed to every Helper load and save, so
     * it selects which stored list this screen works on.
     */
    private int typeOfActivity;
    private final int DELETE_SELECTED = 11;
    private final int DELETE_ALL = 22;
    private MyEventLogger eventLogger;
    /**
     * Sent in the printing URL; it stays null when the activity type is neither of the two known
     * values.
     */
    private String labelType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //setting the locale
        String langCode = Helper.getLocale(InventoryNotesListActivity.this);
        Helper.setLocale(InventoryNotesListActivity.this, langCode);

        setContentView(R.layout.activity_inventory_notes_list);

        eventLogger = new MyEventLogger(InventoryNotesListActivity.this);

        // Any value other than the notes or inventory constant leaves the title empty and no open
        // event logged.
        typeOfActivity = getIntent().getIntExtra("ACTIVITY_TYPE", 0);
        String titleText = "";
        // 111 is the notes list, 222 the inventory list
        if(typeOfActivity == Helper.NOTES_ACTIVITY){
            titleText = getString(R.string.notes_btn_txt);
            labelType = "notes";
            eventLogger.logFirebaseEvent("openConsultantList");
        } else if (typeOfActivity == Helper.INVENTORY_ACTIVITY) {
            titleText = getString(R.string.inventory_btn_txt);
            labelType = "inventory";
            eventLogger.logFirebaseEvent("openInventoryList");

        }
        Helper.setActionBarTitle(this, getSupportActionBar(), titleText);


        Helper.setOverflowButtonColor(this,InventoryNotesListActivity.this.getColor(R.color.my_black));
        // The back arrow is tinted to the same black as the overflow button; the tint is skipped
        // if the drawable cannot be loaded, but a missing action bar would throw.
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        if (upArrow != null) {
            upArrow.setColorFilter(InventoryNotesListActivity.this.getColor(R.color.my_black), PorterDuff.Mode.SRC_ATOP);
            ActionBar actionBar = getSupportActionBar();
            Objects.requireNonNull(actionBar);
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        // fillProductsList reloads the list right away, so this first copy is replaced before any
        // listener can use it.
        productsList = new ArrayList<>(Helper.getNotesInventoryList(InventoryNotesListActivity.this, typeOfActivity));

        fillProductsList();

        // Created after the rows so it exists before any send can start from the menu.
        sendingProgressDialog = new ProgressDialog(InventoryNotesListActivity.this);
        sendingProgressDialog.setMessage(getString(R.string.sending_products));
        sendingProgressDialog.setIndeterminate(true);
        sendingProgressDialog.setCancelable(false);

    }

    /**
     * Rebuilds every row from the stored list: spacer first, then for each product a row and a
     * separator. Selected rows are green, others white. A tap toggles selection and a long press
     * opens the quantity dialog. With an empty stored list only the spacer is added.
     */
    private void fillProductsList() {
        LinearLayout productsListHolder = findViewById(R.id.inv_products_list_holder);
        // Clearing first lets this method be called again after each change without duplicating
        // rows.
        productsListHolder.removeAllViews();
        //first we need to add a spacer to avoid the actionbar blocking the view
        productsListHolder.addView(Helper.addToolbarSpacer(InventoryNotesListActivity.this));

        productsList = Helper.getNotesInventoryList(InventoryNotesListActivity.this, typeOfActivity);
        for (int i = 0; i < productsList.size(); i++) {
            final int finalI = i;
            //inflating the view item
            final ConstraintLayout productItem = (ConstraintLayout) ((LayoutInflater)
                    InventoryNotesListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.inv_notes_item_layout, null);

            // Background mirrors the stored selected flag, so selection survives a redraw or a
            // restart of the screen.
            if (productsList.get(finalI).isSelected())
                productItem.setBackgroundColor(getColor(R.color.brico_green));
            else
                productItem.setBackgroundColor(getColor(R.color.my_white));

            ImageView productImage = productItem.findViewById(R.id.inv_productImage_listView);

            // The main image URL is preferred, then the first of the product images; if neither
            // exists the path stays empty and only the website prefix is passed to Glide, which
            // shows the placeholder while loading.
            String imageURL = "";
            if (productsList.get(finalI).getMainImageURL() != null)
                imageURL = productsList.get(finalI).getMainImageURL();
            else {
                if (productsList.get(finalI).getProductImages() != null && (!productsList.get(finalI).getProductImages().isEmpty())) {
                    //check if the product images is valid or not. If not, use placeholder
                    imageURL = productsList.get(finalI).getProductImages().get(0).getUrl();
                }
            }
            // Image paths are relative and are joined to the current website base.
            String mainImageURL = Helper.getCurrentWebsite(InventoryNotesListActivity.this) + imageURL;
            Glide.with(this).load(mainImageURL)
                    .placeholder(R.drawable.image_placeholder)
                    .into(productImage);

            TextView productName = productItem.findViewById(R.id.inv_productName_listView);
            productName.setText(productsList.get(i).getProductName());

            Helper.setCustomFontBold(productName, InventoryNotesListActivity.this);

            MyCustomTextView productQuantity = productItem.findViewById(R.id.inv_productQuantity_listView);
            productQuantity.setText(String.valueOf(productsList.get(i).getQuantity()));

            MyCustomTextView productUoM = productItem.findViewById(R.id.inv_productUoM_listView);
            // The unit is shown in square brackets, for example a unit of m gives [m].
            String unitOfMeasure = "[" + productsList.get(i).getUnit() + "]";
            productUoM.setText(unitOfMeasure);
            productUoM.setTextColor(Color.GRAY);

            //adding the view to the list
            productsListHolder.addView(productItem);

            //adding a separator
            productsListHolder.addView(Helper.getSeparator(InventoryNotesListActivity.this));
            //setting onclick and onLongClick listeners to each item
            productItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles and saves at once; the save must come before invalidateOptionsMenu,
                    // because onPrepareOptionsMenu reloads the list from storage to decide which
                    // items to enable.
                    productsList.get(finalI).setSelected(!productsList.get(finalI).isSelected());
                    Helper.saveNotesInventoryList(InventoryNotesListActivity.this, productsList, typeOfActivity);
                    // Only this row's background is updated, so the list is not rebuilt on a tap.
                    if (productsList.get(finalI).isSelected())
                        productItem.setBackgroundColor(getColor(R.color.brico_green));
                    else
                        productItem.setBackgroundColor(getColor(R.color.my_white));

                    invalidateOptionsMenu();
                }
            });
            productItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press so it does not also count as a tap
                    // that toggles selection.
                    showQuantityChangeDialog(finalI);
                    return true;
                }
            });
        }
    }

    /**
     * Asks for a new quantity for the product at index, showing the old value in the title, for
     * example the change text, then 2.5, then the to text. The dialog is not cancelable, so it
     * closes only through its buttons.
     */
    private void showQuantityChangeDialog(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(InventoryNotesListActivity.this);
        builder.setCancelable(false);
        TextView customTitle = new TextView(this);
        String popupText = getString(R.string.change_quantity_txt) + "\n\n" + productsList.get(index).getQuantity() + "\n\n" + getString(R.string.to_txt);
        customTitle.setText(popupText);
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        customTitle.setTextColor(InventoryNotesListActivity.this.getColor(R.color.brico_green));
        builder.setCustomTitle(customTitle);

        final EditText input = new EditText(InventoryNotesListActivity.this);
        input.setTextColor(getColor(R.color.brico_green));
        // Decimal numeric keyboard; the filter further limits what can be typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new DecimalDigitsInputFilter(4, 3);
        input.setFilters(filters);
        builder.setView(input);


        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String productQtyInput = input.getText().toString().trim();
                // An empty entry or a lone decimal point cannot be parsed as a number, so the
                // dialog closes with nothing changed.
                if(productQtyInput.isEmpty() || productQtyInput.equals(".")) {
                    dialog.cancel();
                }else {
                    String eventName;
                    if(typeOfActivity == Helper.NOTES_ACTIVITY) {
                        eventName = "editConsultantProductQty";
                    } else {
                        eventName = "editInventoryProductQty";
                    }
                    // Logged before setQuantity so oldValue still holds the previous quantity; for
                    // example 2.0 changed to 5 logs oldValue 2.0 and newValue 5.
                    eventLogger.logFirebaseEvent(eventName, "productId", productsList.get(index).getProductCode(),
                            "oldValue", productsList.get(index).getQuantity().toString(),
                            "newValue", productQtyInput);

                    // Save before fillProductsList, because the redraw reads the list back from
                    // storage and would otherwise show the old quantity.
                    productsList.get(index).setQuantity(Double.valueOf(productQtyInput));
                    Helper.saveNotesInventoryList(InventoryNotesListActivity.this, productsList, typeOfActivity);
                    fillProductsList();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Sets every stored product's selected flag to the given value, saves, redraws all rows and
     * refreshes the menu; on an empty list it just saves the empty list.
     */
    private void selectAllItems(boolean selection) {
        productsList = Helper.getNotesInventoryList(InventoryNotesListActivity.this, typeOfActivity);
        for (int i = 0; i < productsList.size(); i++) {
            if (selection)
                productsList.get(i).setSelected(true);
            else
                productsList.get(i).setSelected(false);
        }
        Helper.saveNotesInventoryList(this, productsList, typeOfActivity);
        fillProductsList();
        invalidateOptionsMenu();
    }

    /**
     * Saves only the products kept: with DELETE_SELECTED the unselected ones, and with DELETE_ALL
     * none. For example three products with the second selected keeps the first and third under
     * DELETE_SELECTED.
     */
    private void deleteItems(int deletionType) {
        productsList = Helper.getNotesInventoryList(InventoryNotesListActivity.this, typeOfActivity);
        ArrayList<ProductData> updatedProductsList = new ArrayList<>();
        for (ProductData productData : productsList) {
            if (deletionType == DELETE_SELECTED && !productData.isSelected())
                updatedProductsList.add(productData);
            // For DELETE_ALL the loop stops at its first element, so updatedProductsList stays
            // empty and an empty list is saved; the break also stops iteration right after the
            // list being iterated is cleared.
            if (deletionType == DELETE_ALL) {
                productsList.clear();
                break;
            }
        }
        // Saving the filtered copy replaces the stored list; fillProductsList then reloads it, so
        // the field matches storage again.
        Helper.saveNotesInventoryList(InventoryNotesListActivity.this, updatedProductsList, typeOfActivity);
        fillProductsList();
        invalidateOptionsMenu();
    }

    /**
     * Reloads the stored list as a side effect, leaving productsList set to that fresh copy;
     * returns false for an empty list.
     */
    private boolean isAnyProductSelected() {
        productsList = Helper.getNotesInventoryList(InventoryNotesListActivity.this, typeOfActivity);
        for (int i = 0; i < productsList.size(); i++) {
            if (productsList.get(i).isSelected())
                return true;
        }
        return false;
    }

    /**
     * Also reloads productsList from storage; returns false for an empty list, so an empty list
     * counts as having nothing to select.
     */
    private boolean isAnyProductUnselected() {
        productsList = Helper.getNotesInventoryList(InventoryNotesListActivity.this, typeOfActivity);
        for (int i = 0; i < productsList.size(); i++) {
            if (!productsList.get(i).isSelected())
                return true;
        }
        return false;
    }

    /**
     * The parameter shadows the field, so productsList here is the list of code and quantity pairs
     * being sent, and its size is what the success event reports.
     */
    private void sendList(final ArrayList<ProductIdQtyJSON> productsList) {
        // A new RequestQueue is created for each send and stopped once it has answered.
        sendingProgressDialog.show();
        RequestQueue myRequestQueue = Volley.newRequestQueue(InventoryNotesListActivity.this);
        String mRequestBody = Helper.generateJSONForPrinting(productsList);

        //generating the activity date
        Calendar calendar = Calendar.getInstance();
        // Gives the current day in day/month/year form with two-digit day and month and a
        // four-digit year, sent as the target date in the printing URL.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        Date date = calendar.getTime();
        String targetDate = df.format(date);

        // User id, point of service, printer and token all come from the stored user data and are
        // read once for this request.
        final UserData myUser = Helper.getUserData(InventoryNotesListActivity.this);
        String urlPrinting = NetworkCallsHelper.getPrintingRequestURL(this, myUser.getUid(), myUser.getPointOfService(), labelType, "", "", targetDate, myUser.getPrinter());
        StringRequest myStringRequest = new StringRequest(Request.Method.POST, urlPrinting,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stopping the queue ends its threads, since this queue is used for this
                        // one request only.
                        myRequestQueue.stop();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendingProgressDialog.dismiss();

                                // The success dialog's OK button clears the stored list and closes
                                // the screen.
                                showPrintedSuccessfullyDialog();

                                String eventName;
                                if(typeOfActivity == Helper.NOTES_ACTIVITY) {
                                    eventName = "sendConsultantList";
                                } else {
                                    eventName = "sendInventoryList";
                                }
                                eventLogger.logFirebaseEvent(eventName, "numOfProducts", String.valueOf(productsList.size()));

                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The progress dialog is dismissed first so the screen is usable again
                        // whatever the error.
                        myRequestQueue.stop();
                        sendingProgressDialog.dismiss();
                        // With no network response, such as after a timeout, nothing is shown to
                        // the user beyond the dismissed dialog.
                        if (error != null && error.networkResponse != null) {
                            String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            // Print Error!
                            if (json.length() > 0) {
                                try {
                                    // For example a body with errors holding one object with
                                    // message Out of paper and type PrinterError gives a toast of
                                    // Out of paper, a line break, then PrinterError.
                                    JSONObject errorBody = new JSONObject(json);
                                    // A body of the form {"errors":[{"message":..,"type":..}]} is
                                    // expected. Only the first error is shown, with message and
                                    // type on separate lines. A body that does not match gives a
                                    // general error.
                                    JSONObject firstError = errorBody.getJSONArray("errors").getJSONObject(0);
                                    StringBuilder errorText = new StringBuilder();
                                    boolean addNewLine = false;
                                    if (firstError.has("message")) {
                                        errorText.append(firstError.getString("message"));
                                        addNewLine = true;
                                    }
                                    if (firstError.has("type")) {
                                        if (addNewLine)
                                            errorText.append("\n");
                                        errorText.append(firstError.getString("type"));
                                    }
                                    String toastText = errorText.toString();
                                    Log.e("ERROR", toastText);
                                    Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                                }
                            }
                            error.printStackTrace();
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The stored user token is sent as a bearer token on every send.
                params.put("Authorization", "Bearer " + myUser.getUser_token());
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return mRequestBody.getBytes(StandardCharsets.UTF_8);
            }
        };
        // Timeout of 9000 milliseconds per attempt, with Volley's default retry count and backoff
        // multiplier.
        myStringRequest.setRetryPolicy(new DefaultRetryPolicy(9000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        myRequestQueue.add(myStringRequest);
    }

    /**
     * Confirms a successful send. OK is the only way out because the dialog is not cancelable; it
     * deletes the whole stored list and then finishes the activity.
     */
    public void showPrintedSuccessfullyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(InventoryNotesListActivity.this);
        builder.setCancelable(false);
        TextView customTitle = new TextView(this);
        String popupText = getString(R.string.products_sent_success);
        customTitle.setText(popupText);
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextColor(InventoryNotesListActivity.this.getColor(R.color.brico_green));
        builder.setCustomTitle(customTitle);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteItems(DELETE_ALL);
                finish();
            }
        });
        builder.show();
    }

    /**
     * Asks before sending. Yes sends every product in the current copy of the list, selected or
     * not, as product code and quantity pairs. No only closes the dialog.
     */
    private void showSendingQuestionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(InventoryNotesListActivity.this);
        builder.setCancelable(false);
        TextView customTitle = new TextView(this);
        String popupText = getString(R.string.send_list_question);
        customTitle.setText(popupText);
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextColor(InventoryNotesListActivity.this.getColor(R.color.brico_green));
        builder.setCustomTitle(customTitle);

        final AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_txt), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                ArrayList<ProductIdQtyJSON> productIdQtyJSONArrayList = new ArrayList<>();
                for (ProductData productData : productsList) {
                    ProductIdQtyJSON productIdQtyJSON = new ProductIdQtyJSON(productData.getProductCode(), productData.getQuantity());
                    productIdQtyJSONArrayList.add(productIdQtyJSON);
                }
                // This JSON is built only for the debug log; sendList builds the request body
                // again from the same pairs.
                String json = Helper.generateJSONForPrinting(productIdQtyJSONArrayList);
                Log.d("TAG", json);
                sendList(productIdQtyJSONArrayList);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_txt), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Button colours can only be set once the dialog is shown, because the buttons do not
        // exist before then.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(InventoryNotesListActivity.this.getColor(R.color.brico_red));
            }
        });
        dialog.show();
    }

    /**
     * Runs after each invalidateOptionsMenu. Menu items are addressed by position: items 2 and 3
     * need at least one selected product, item 1 needs at least one unselected product, and items
     * 0 and 4 need a non-empty list. Item 0's icon is dimmed to alpha 135 of 255 when disabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (isAnyProductSelected()) {
            menu.getItem(2).setEnabled(true);
            menu.getItem(3).setEnabled(true);
        } else {
            menu.getItem(2).setEnabled(false);
            menu.getItem(3).setEnabled(false);
        }

        if (isAnyProductUnselected()) {
            menu.getItem(1).setEnabled(true);
        } else {
            menu.getItem(1).setEnabled(false);
        }

        // productsList here is the copy just reloaded by isAnyProductUnselected, so this check must
        // stay after those calls.
        if (productsList.isEmpty()) {
            menu.getItem(0).setEnabled(false);
            menu.getItem(0).getIcon().setAlpha(135);
            menu.getItem(4).setEnabled(false);
        } else {
            menu.getItem(0).setEnabled(true);
            menu.getItem(0).getIcon().setAlpha(255);
            menu.getItem(4).setEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inventory_notes_menu, menu);
        return true;
    }

    /**
     * Each handled item returns true so the menu event is not passed on; deleteItems and
     * selectAllItems refresh the rows and the menu themselves.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.inv_item_select_all:
                selectAllItems(true);
                return true;
            case R.id.inv_item_deselect_all:
                selectAllItems(false);
                return true;
            case R.id.inv_item_delete_selected:
                deleteItems(DELETE_SELECTED);
                invalidateOptionsMenu();
                return true;
            case R.id.inv_item_delete_all:
                deleteItems(DELETE_ALL);
                invalidateOptionsMenu();
                return true;
            case R.id.inv_item_print:
                showSendingQuestionDialog();
                return true;
            case android.R.id.home:
                // The up arrow in the action bar acts like the back button, closing this screen.
                onBackPressed();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }
}
