/*
 * Static helpers shared across the app's screens: they style views, build dialogs and toasts, and
 * read and write several SharedPreferences files. Those files hold the stored user, the locale,
 * connection settings, the cached cart and products, and the printing, notes and inventory product
 * lists. Each list follows a read-copy-modify-save cycle: a getter parses the stored JSON with
 * Gson into a list, a caller appends to it, and a saver writes the whole list back under the same
 * key. Batches for the printing list go through checkMultipleProducts, which counts codes already
 * queued and then either adds the rest at once or asks first through a dialog. Public static
 * fields keep catalog, cart and category state for the life of the process, and getCategoryByLink
 * searches from mainCat when no start category is given. The color applied to views comes from the
 * APP_COLOR preferences under COLOR_ID, with a resource color as the fallback.
 */
package com.nortatra.mrbricolage.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nortatra.mrbricolage.R;
import com.nortatra.mrbricolage.data.CardTypeData;
import com.nortatra.mrbricolage.data.CategoryData;
import com.nortatra.mrbricolage.data.ContentSlot;
import com.nortatra.mrbricolage.data.CountryData;
import com.nortatra.mrbricolage.data.ListProduct;
import com.nortatra.mrbricolage.data.ProductData;
import com.nortatra.mrbricolage.data.TitleData;
import com.nortatra.mrbricolage.data.UserData;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    public static final String PROD_ADDRESS = "https://api.shop-p1.example";
    public static final String STG_ADDRESS = "https://api.shop-s1.example";
    public static final String LOCALHOST_ADDRESS = "http://10.0.2.2:9002";

    public static final double EURO_MODIFIER = 1.95583;

    /**
     * Process-wide catalog and home page data kept in static fields; any screen can read or
     * replace them, and nothing here clears them except a process restart.
     */
    public static ArrayList<ListProduct> listProducts;
    /**
     * Product cache keyed by String; storeCachedProducts serializes this whole map to the
     * CACHED_PRODUCTS preferences.
     */
    public static HashMap<String, ProductData> cachedProducts;
    public static ArrayList<ContentSlot> homepageContentSlots;
    public static HashMap<String, ArrayList<String>> productListSlots;

    public static ArrayList<CountryData> listOfCountries;
    public static ArrayList<TitleData> listOfTitles;
    public static ArrayList<CardTypeData> listOfCardTypes;

    /**
     * Root of the category tree; getCategoryByLink starts from it when called with a null
     * category.
     */
    public static CategoryData mainCat;
    /**
     * Empty until a cart is known, so an empty string means no cart.
     */
    public static String cartID = "";
    public static boolean isCartFull = false;

    /**
     * Set by addMultipleProductsToPrintingList to the size of the last batch it appended; for
     * example, adding 3 products sets it to 3.
     */
    public static int newProductsCount = 0;

    /**
     * Request codes that also choose the preference key for the notes and inventory lists:
     * NOTES_ACTIVITY selects NOTES_LIST and INVENTORY_ACTIVITY selects INVENTORY_LIST.
     */
    public static final int NOTES_ACTIVITY = 111;
    public static final int INVENTORY_ACTIVITY = 222;

    /**
     * Reassigned on every call to changeTextColor and changeSwitchColor; setActionBarTitle reads
     * the same file through a local variable instead.
     */
    public static SharedPreferences colorSharedPrefs;

    public static String fixText(String text) {
        text = new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        return Html.fromHtml(text).toString();
    }

    public static void setCustomFont(TextView tv, Context context) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Akrobat-Regular.otf");
        tv.setTypeface(tf);
    }

    public static void setCustomFontBold(TextView tv, Context context) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Akrobat-Bold.otf");
        tv.setTypeface(tf);
    }

    /**
     * Gson returns null for the empty string that is the default here, so callers get null when no
     * user has been stored yet.
     */
    public static UserData getUserData(Context context) {
        Gson gson = new Gson();
        SharedPreferences prefs = context.getSharedPreferences("USER", Context.MODE_PRIVATE);
        String userData_JSON = prefs.getString("USER_DATA", "");
        return gson.fromJson(userData_JSON, UserData.class);
    }

    /**
     * Below Lollipop this does nothing. Color.parseColor throws IllegalArgumentException for text
     * it cannot parse, such as a color name it does not know.
     */
    public static void updateStatusBarColor(String color, Activity activity) {// Color must be parseable by Color.parseColor
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The translucent flag has to be cleared and the system-bar-background flag set, or
            // setStatusBarColor has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(color));
        }
    }

    /**
     * Finds the overflow button by its content description, not by id, because the action bar
     * creates that view itself.
     */
    public static void setOverflowButtonColor(final Activity activity, final int color) {
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        // The listener is never removed, so the filter is reapplied on every layout pass,
        // including after the menu is rebuilt.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                // The overflow button may not exist yet on an early layout pass; that pass simply
                // returns and a later pass colors it.
                if (outViews.isEmpty()) {
                    return;
                }
                AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                overflow.setColorFilter(color);
            }
        });
    }

    public static void setActionBarTitle(Context context, ActionBar actionBar, String s) {
        SharedPreferences colorSharedPrefs = context.getSharedPreferences("APP_COLOR", Context.MODE_PRIVATE);
        // COLOR_ID stores a color value, not a resource id, so it goes straight to setTextColor
        // and setColorFilter.
        int colorID = colorSharedPrefs.getInt("COLOR_ID", context.getColor(R.color.brico_red));

        TextView tv = new TextView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);
        tv.setText(s);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setTextColor(colorID);
        setCustomFont(tv, context);

        // setDisplayOptions replaces every display flag with custom-view-only, which hides the
        // default title; the later setDisplayHomeAsUpEnabled call adds the up flag back, so this
        // order must be kept.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(tv);
        Drawable upArrow = ContextCompat.getDrawable(context, R.drawable.abc_ic_ab_back_material);
        // SRC_ATOP paints the stored color over the arrow's opaque pixels, which tints the icon
        // without changing its shape.
        upArrow.setColorFilter(colorID, PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(upArrow);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * colorID is applied as a color value. Nothing happens if the id is not currently in the
     * activity's view tree or is not a TextView.
     */
    public static void styleMenuButton(Activity activity, int colorID, int menuItemID)
    {
        View view = activity.findViewById(menuItemID);
        if(view != null && view instanceof TextView) {
            ((TextView) view).setTextColor(colorID);
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
    }

    /**
     * Depth-first, pre-order search by exact url match; it returns the first match found, or null
     * when no category in the subtree matches.
     */
    public static CategoryData getCategoryByLink(String category_url, CategoryData category) {
        CategoryData current_cat;
        CategoryData rv = null;
        if(category == null) {
            current_cat = mainCat;
        } else {
            current_cat = category;
        }
        // The url null check lets nodes without a link, such as a root, be skipped while their
        // children are still searched.
        if(current_cat.url != null && current_cat.url.equals(category_url)) {
            return current_cat;
        }
        for(CategoryData subcat: current_cat.subcategories) {
            rv = getCategoryByLink(category_url, subcat);
            if(rv != null) {
                return rv;
            }

        }
        return rv;
    }

    public static void storeCachedProducts(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CACHED_PRODUCTS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String productsJSON = gson.toJson(cachedProducts);
        editor.putString("PRODUCTS_JSON",  productsJSON);
        editor.apply();
    }

    /**
     * Recolors text in a view tree with the stored color, falling back to my_black, and recurses
     * into nested groups.
     */
    public static void changeTextColor(ViewGroup layout, Context context, boolean changeButton) {
        colorSharedPrefs = context.getSharedPreferences("APP_COLOR", Context.MODE_PRIVATE);
        int colorID = colorSharedPrefs.getInt("COLOR_ID", context.getColor(R.color.my_black));
        if (layout != null) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View view = layout.getChildAt(i);
                // When changeButton is false, reaching a TableLayout ends the loop at that level,
                // so siblings after it keep their colors; nested calls return only to their
                // parent.
                if (!changeButton) {
                    if(view instanceof TableLayout) {
                        return;
                    }
                }
                // The order of these checks matters: CheckBox is a Button and Button is a
                // TextView, so the narrower type must be tested first or it would be caught by a
                // broader branch.
                if(view instanceof CheckBox) {
                    ((CheckBox) view).setTextColor(colorID);
                } else if(view instanceof Button && changeButton) {
                    ((Button) view).setBackgroundColor(colorID);
                    ((Button) view).setTextColor(Color.WHITE);
                } else if (view instanceof TextView) {
                    // Text that is already white is left alone, which keeps light text on colored
                    // backgrounds readable.
                    if (((TextView) view).getCurrentTextColor() != Color.WHITE) {
                        ((TextView) view).setTextColor(colorID);
                    }
                } else if (view instanceof ViewGroup) {
                    changeTextColor((ViewGroup)view, context, changeButton);
                }
            }
        }
    }

    public static void changeSwitchColor(Switch mySwitch, Context context) {
        colorSharedPrefs = context.getSharedPreferences("APP_COLOR", Context.MODE_PRIVATE);
        int colorID = colorSharedPrefs.getInt("COLOR_ID", context.getColor(R.color.brico_red));
        // ColorStateList takes the first state set that matches, so unchecked comes first and
        // checked second; the two color arrays follow the same order.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked },
                new int[] {  android.R.attr.state_checked }
        };
        // The thumb is gray when unchecked and the accent color when checked; the track uses the
        // accent color in both states.
        int[] thumb_colors = new int[] {
                Color.GRAY,
                colorID
        };
        int[] track_colors = new int[] {
                colorID,
                colorID
        };

        DrawableCompat.setTintList(DrawableCompat.wrap(mySwitch.getThumbDrawable()), new ColorStateList(states, thumb_colors));
        DrawableCompat.setTintList(DrawableCompat.wrap(mySwitch.getTrackDrawable()), new ColorStateList(states, track_colors));
    }

    /**
     * Parses timestamps with a numeric zone offset, such as +0000, and prints them in the device
     * locale as month name, day, year and 12-hour time. On any parse failure it logs the error and
     * returns an empty string.
     */
    public static String formatDate(String date) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault());
        String outDate = "";
        try {
            outDate = outputFormat.format(inputFormat.parse(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outDate;
    }

    /**
     * The stars for a product's rating text, e.g. "4.5" gives 4.5. A null, empty or non-numeric
     * rating gives no stars.
     */
    public static float ratingStars(String rating) {
        if (rating == null) {
            return 0;
        }
        try {
            return Float.parseFloat(rating);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Same parsing as formatDate, but it prints only the day, month and year inside parentheses;
     * it returns an empty string on failure.
     */
    public static String formatDateReview(String date) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        SimpleDateFormat outputFormat = new SimpleDateFormat("(dd/MM/yyyy)", Locale.getDefault());
        String outDate = "";
        try {
            outDate = outputFormat.format(inputFormat.parse(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outDate;
    }

    public static View getSeparator(Context context) {
        View v = new View(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1);
        v.setLayoutParams(lp);
        // A generated id lets the separator be used as an anchor in layouts that position views
        // relative to one another.
        v.setId(View.generateViewId());
        v.setBackgroundColor(Color.rgb(51, 51, 51));
        return v;
    }

    /**
     * Walks the whole tree from view. Each view that is not an EditText, containers included, gets
     * a listener that hides the soft keyboard on touch.
     */
    public static void setupUI(View view, final Activity activity) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if(view != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Returning false leaves the touch unconsumed, so the view's own click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView, activity);
            }
        }
    }

    /**
     * Connection settings come from one preferences file, and each getter falls back to a built-in
     * default when its key was never written.
     */
    public static String getCurrentTenant(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("HYBRIS_PREFS", Context.MODE_PRIVATE);
        return prefs.getString("CLIENT_TENANT", "bricolage-spa");
    }

    public static String getCurrentDomainAddition(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("HYBRIS_PREFS", Context.MODE_PRIVATE);
        return prefs.getString("CLIENT_DOMAIN", "/occ/v2/");
    }

    public static String getCurrentWebsite(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("HYBRIS_PREFS", Context.MODE_PRIVATE);
        return prefs.getString("CLIENT_WEBSITE", PROD_ADDRESS);
    }

    public static String getClientID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("HYBRIS_PREFS", Context.MODE_PRIVATE);
        return prefs.getString("CLIENT_ID", "YOUR_CLIENT_ID");
    }

    public static String getClientSecret(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("HYBRIS_PREFS", Context.MODE_PRIVATE);
        return prefs.getString("CLIENT_SECRET", "YOUR_CLIENT_SECRET");
    }

    /**
     * Clears the cached product and cart preferences, then Glide's disk and memory caches.
     */
    public static void clearCachedData(Context context) {
        SharedPreferences cached_products = context.getSharedPreferences("CACHED_PRODUCTS", Context.MODE_PRIVATE);
        cached_products.edit().clear().apply();
        SharedPreferences cart_entries = context.getSharedPreferences("CART", Context.MODE_PRIVATE);
        cart_entries.edit().clear().apply();
        //glide cache clear
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Glide requires clearDiskCache to run off the main thread, which is why it runs
                // in doInBackground.
                Glide.get(context).clearDiskCache();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                // clearMemory must run on the main thread, and onPostExecute runs there after the
                // disk clear is done.
                Glide.get(context).clearMemory();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        // The toast appears right away, before the background disk clear has finished.
        Toast.makeText(context, context.getString(R.string.cache_cleared), Toast.LENGTH_SHORT).show();
    }

    public static String getCachedCartData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CART", Context.MODE_PRIVATE);
        return prefs.getString("CART_JSON", "");
    }

    /**
     * Loads the stored user, blanks only the password, and writes the whole object back under the
     * same key, so the other fields are kept.
     */
    public static void clearUserPassword(Context context){
        UserData userData = Helper.getUserData(context);
        userData.setUser_password("");
        Gson gson = new Gson();
        String newUserDataJSON = gson.toJson(userData);
        SharedPreferences prefs = context.getSharedPreferences("USER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("USER_DATA",  newUserDataJSON);
        editor.apply();
    }

    public static String getBarcodeSearchResult(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BARCODE_RESULT", Context.MODE_PRIVATE);
        return prefs.getString("CODE_RESULT", "");
    }

    public static void storeBarcodeSearchResult(Context context, String result) {
        SharedPreferences prefs = context.getSharedPreferences("BARCODE_RESULT", Context.MODE_PRIVATE);
        prefs.edit().putString("CODE_RESULT", result).apply();
    }

    public static String getLocale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LOCALE", Context.MODE_PRIVATE);
        return prefs.getString("LOCALE_CODE", "bg");
    }

    public static void storeLocale(Context context, String result) {
        SharedPreferences prefs = context.getSharedPreferences("LOCALE", Context.MODE_PRIVATE);
        prefs.edit().putString("LOCALE_CODE", result).apply();
    }

    /**
     * Stores the code first so getLocale returns it later, then changes the resources
     * configuration; for example, "en" becomes new Locale("en"). Text that is already on screen is
     * not reloaded by this call.
     */
    public static void setLocale(Context context, String lang) {
        Helper.storeLocale(context, lang);
        Locale myLocale = new Locale(lang);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    public static void savePrintingList(Context context, ArrayList<ProductData> productList){
        SharedPreferences printingListPrefs = context.getSharedPreferences("PRINTING_LIST_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = printingListPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(productList);
        // The first apply commits the removal; the same editor then writes the new JSON, and the
        // second apply commits it.
        editor.remove("PRINTING_LIST").apply();
        editor.putString("PRINTING_LIST", json);
        editor.apply();
    }

    public static ArrayList<ProductData> getPrintingList(Context context){
        SharedPreferences printingListPrefs = context.getSharedPreferences("PRINTING_LIST_PREFS", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        ArrayList<ProductData> productList;
        // An empty string means nothing has been stored yet, and that case returns a new empty
        // list instead of calling Gson.
        String response = printingListPrefs.getString("PRINTING_LIST", "");
        Objects.requireNonNull(response);
        if(!response.isEmpty()) {
            Type type = new TypeToken<List<ProductData>>() {
            }.getType();
            productList = gson.fromJson(response, type);
        } else {
            productList = new ArrayList<>();
        }
        return productList;
    }

    /**
     * Duplicates are detected by product code: isPrintingListContainingProductCode reads the
     * stored list again, and the product is saved only if its code is absent.
     */
    public static void addProductToList(Context context, ProductData productData){
        ArrayList<ProductData> printingList = new ArrayList<>(getPrintingList(context));
        if(!isPrintingListContainingProductCode(context, productData.getProductCode())) {
            printingList.add(productData);
            savePrintingList(context, printingList);
        }
    }

    /**
     * Splits newProductsList into codes already queued, which are counted, and products not yet
     * queued. For example, 5 products with 2 already queued give counter 2 and 3 new products, so
     * the dialog is shown; with 0 already queued, the 5 are added with no dialog.
     */
    public static void checkMultipleProducts(Context context, ArrayList<ProductData> newProductsList) {
        ArrayList<ProductData> printingList = new ArrayList<>(getPrintingList(context));
        int counter = 0;
        ArrayList<ProductData> notContainedProducts = new ArrayList<>();
        ArrayList<String> printingCodes = new ArrayList<>();
        for(ProductData product: printingList) {
            printingCodes.add(product.getProductCode());
        }
        for(ProductData product: newProductsList) {
            if(!printingCodes.contains(product.getProductCode())) {
                notContainedProducts.add(product);
            } else {
                counter++;
            }
        }
        if(counter>0) {
            showAlreadyAddedMultipleDialog(context, counter, notContainedProducts);
        } else {
            addMultipleProductsToPrintingList(context, notContainedProducts);
        }
    }

    /**
     * Appends the products without checking for duplicates, so callers filter first, as
     * checkMultipleProducts does.
     */
    public static void addMultipleProductsToPrintingList(Context context, ArrayList<ProductData> newProducts){
        ArrayList<ProductData> printingList = new ArrayList<>(getPrintingList(context));
        printingList.addAll(newProducts);
        savePrintingList(context, printingList);
        newProductsCount = newProducts.size();
    }

    public static void showAddedToPrintToast(Context context, ProductData productData) {
        Toast.makeText(context,context.getString(R.string.item_word_txt) + " \"" + productData.getProductName() + "\" " + context.getString(R.string.added_to_queue_msg), Toast.LENGTH_LONG).show();
    }

    public static void showAlreadyAddedDialog(Context context, ProductData productData, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        TextView customTitle = new TextView(context);
        customTitle.setText(context.getString(R.string.item_word_txt) + " '" + productData.getProductName() + "' " + errorMessage);
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextColor(context.getColor(R.color.brico_green));
        builder.setCustomTitle(customTitle);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * With nothing new to add, the dialog shows the all-already-added message and only OK, which
     * just closes it. Otherwise it shows the count of duplicates with Cancel, and OK adds the
     * remaining products.
     */
    private static void showAlreadyAddedMultipleDialog(Context context, int counter, ArrayList<ProductData> newProducts) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        TextView customTitle = new TextView(context);

        if(newProducts.size()==0) {
            customTitle.setText(context.getString(R.string.error_already_added_all));
        } else {
            customTitle.setText(counter + " " + context.getString(R.string.error_already_added_multiple));

            builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }

        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextColor(context.getColor(R.color.brico_green));
        builder.setCustomTitle(customTitle);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(newProducts.size()==0) {
                    dialog.cancel();
                } else {
                    addMultipleProductsToPrintingList(context, newProducts);
                }
            }
        });
        builder.show();
    }

    public static void showAddingMultipleProducts(Context context, String categoryName, ArrayList<ProductData> productList){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        TextView customTitle = new TextView(context);
        String titleText = context.getString(R.string.adding_txt) +
                " " +
                productList.size() +
                " " +
                context.getString(R.string.products_of_category_txt) +
                " \"" +
                categoryName +
                "\" " +
                context.getString(R.string.to_the_printlist_txt);
        customTitle.setText(titleText);
        customTitle.setPadding(30, 30, 30, 30);
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        customTitle.setTextColor(context.getColor(R.color.brico_green));
        builder.setCustomTitle(customTitle);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each product goes through addProductToList, which rereads and rewrites the
                // stored list once per product and skips codes already queued.
                for (ProductData productData: productList) {
                    Helper.addProductToList(context, productData);
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Entries with a null code are skipped, and a null productCode never matches anything.
     */
    public static boolean isPrintingListContainingProductCode(Context context, String productCode) {
        ArrayList<ProductData> printingList = getPrintingList(context);
        boolean isContaining = false;
        for(ProductData product: printingList) {
            if(product.getProductCode() != null && product.getProductCode().equals(productCode)) {
                isContaining = true;
                break;
            }
        }
        return isContaining;
    }

    public static boolean isNotesInventoryListContainingProductCode(Context context, String productCode, int activityRequest) {
        ArrayList<ProductData> productsList = new ArrayList<>(getNotesInventoryList(context, activityRequest));
        boolean isContaining = false;
        // A null code returns false before the stored list is read.
        if(productCode != null) {
            for (ProductData product : productsList) {
                if (product != null && product.getProductCode() != null && product.getProductCode().equals(productCode)) {
                    isContaining = true;
                    break;
                }
            }
        }
        return isContaining;
    }

    /**
     * A request code other than the two constants reads nothing and returns an empty list.
     */
    public static ArrayList<ProductData> getNotesInventoryList(Context context, int activityRequest){
        SharedPreferences notesInventoryPrefs = context.getSharedPreferences("NOTES_INVENTORY_LIST_PREFS", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String response = "";
        if(activityRequest == NOTES_ACTIVITY) {
            response = notesInventoryPrefs.getString("NOTES_LIST", "");
        } else if(activityRequest == INVENTORY_ACTIVITY) {
            response = notesInventoryPrefs.getString("INVENTORY_LIST", "");
        }
        Objects.requireNonNull(response);
        if(response.isEmpty()) { return new ArrayList<>();}
        Type type = new TypeToken<List<ProductData>>(){}.getType();
        return gson.fromJson(response, type);
    }

    /**
     * Appends without checking for duplicates; isNotesInventoryListContainingProductCode is the
     * check callers can use first.
     */
    public static void addProductToNotesInventoryList(Context context, ProductData productData, int activityRequest) {
        ArrayList<ProductData> productsList = new ArrayList<>(getNotesInventoryList(context, activityRequest));
        productsList.add(productData);
        saveNotesInventoryList(context, productsList, activityRequest);
    }

    public static void saveNotesInventoryList(Context context, ArrayList<ProductData> productList, int activityRequest){
        SharedPreferences notesInventoryPrefs = context.getSharedPreferences("NOTES_INVENTORY_LIST_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = notesInventoryPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(productList);
        // A request code other than the two constants writes nothing, and the final apply then
        // commits an empty edit.
        if(activityRequest == NOTES_ACTIVITY) {
            editor.remove("NOTES_LIST").apply();
            editor.putString("NOTES_LIST", json);
        } else if(activityRequest == INVENTORY_ACTIVITY) {
            editor.remove("INVENTORY_LIST").apply();
            editor.putString("INVENTORY_LIST", json);
        }
        editor.apply();
    }

    /**
     * Wraps the serialized list in an object under "products"; the list must serialize to a JSON
     * array, or getAsJsonArray throws.
     */
    public static String generateJSONForPrinting(ArrayList arrayList) {
        Gson gson = new Gson();
        JsonArray jsonArray = gson.toJsonTree(arrayList).getAsJsonArray();
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("products", jsonArray);
        return jsonObject.toString();
    }

    public static void logLongString(String tag, String longString) {
        int maxLogSize = 4000;
        // The loop runs length / 4000 + 1 times: 9000 characters log as 0–4000, 4000–8000 and
        // 8000–9000, and a length that is an exact multiple of 4000 ends with an empty chunk.
        for(int i = 0; i <= longString.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = Math.min((i+1) * maxLogSize, longString.length());
            Log.d(tag, longString.substring(start, end));
        }
    }

    /**
     * Re-indents objects and arrays with 4 spaces; other text, or JSON that fails to parse, is
     * returned unchanged.
     */
    public static String formatJson(String json) {
        try {
            if (json.trim().startsWith("{")) {
                JSONObject jsonObject = new JSONObject(json);
                return jsonObject.toString(4);
            } else if (json.trim().startsWith("[")) {
                JSONArray jsonArray = new JSONArray(json);
                return jsonArray.toString(4);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static Toolbar addToolbarSpacer(Context context) {
        Toolbar toolbar = new Toolbar(context);
        LinearLayout.LayoutParams toolbarParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        toolbarParams.setMargins(0, 0, 0, 0);
        toolbar.setLayoutParams(toolbarParams);

        // 56dp is converted to pixels for the current density; for example, a density of 2.0 gives
        // 112 pixels.
        toolbar.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                56, context.getResources().getDisplayMetrics()));
        return toolbar;
    }

    public static SpannableString strikethroughText(String fullText) {
        SpannableString spannable = new SpannableString(fullText);
        int start = 0;
        int end = fullText.length();
        // The span covers the whole text, and EXCLUSIVE_EXCLUSIVE keeps text later inserted at
        // either end from being struck through.
        spannable.setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
