/*
 * Shows a paged list of products fetched from a catalogue web service, either for a category
 * chosen through intent extras or for a text or barcode search, and lets the user open a product
 * or queue every product of a category for printing. Paging counters, the list, its adapter and
 * the spinner live in static fields so the static request methods can reach them through
 * staticThis. Each request advances currentPage before it is sent and stores the server's
 * totalPages in maxPages, so a call past the last page returns at once. Responses are parsed on a
 * worker thread, and every change to the visible list runs on the UI thread. The add-all path
 * pages through the category 100 products at a time in a separate chain of requests, then compares
 * product codes with the stored printing list and asks before adding when some are already queued.
 */
package com.nortatra.mrbricolage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.github.yangweigbh.volleyx.VolleyX;
import com.nortatra.mrbricolage.adapters.ProductsAdapter;
import com.nortatra.mrbricolage.data.ProductData;
import com.nortatra.mrbricolage.helpers.Helper;
import com.nortatra.mrbricolage.helpers.MyEventLogger;
import com.nortatra.mrbricolage.helpers.NetworkCallsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observer;
import rx.schedulers.Schedulers;

/**
 * Acts as its own row click listener, registered on listViewProducts in onCreate.
 */
public class ProductsListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Latest instance, set in onCreate; the static request methods and their callbacks use it for
     * context, runOnUiThread and the menu, so a newer instance takes over for all of them.
     */
    private static Activity staticThis;
    private SharedPreferences colorSharedPrefs;
    /**
     * Spinner tint from the APP_COLOR preferences, falling back to my_black when no COLOR_ID is
     * stored.
     */
    private static int colorID = 0;

    /**
     * Index of the next page to request for the visible list; it moves forward before the request
     * goes out, so it counts pages asked for, not pages received.
     */
    private static int currentPage = 0;
    /**
     * Starts at 1 so the first request passes the guard (0 >= 1 is false), then holds the latest
     * totalPages.
     */
    private static int maxPages = 1;

    /**
     * True for text or barcode searches; it picks the URL shape and the action bar title, and it
     * hides the add-all menu item.
     */
    public static boolean isSearchList = false;
    public static String searchQuery;
    public static ProgressBar loadingIndicator;
    /**
     * Shared with the static callbacks, which change productsList only inside runOnUiThread blocks
     * so the adapter sees changes on the main thread.
     */
    public static ProductsAdapter productsAdapter;
    public static ArrayList<ProductData> productsList;
    public ListView listViewProducts;
    /**
     * Category extras from the launching intent: root is the label shown in titles and dialogs,
     * and id selects the category in the URL.
     */
    private static String root, id, categoryName;
    private LinearLayout holder;
    private static MyEventLogger eventLogger;

    /**
     * Result code handed back to the caller when the home icon is tapped.
     */
    private static final int RESULT_FINISH = 2;

    /**
     * totalResults of the latest category page; the add-all action opens only when it is above
     * zero.
     */
    private static int allProductsCount = 0;
    /**
     * Paging for the add-all chain, kept apart from currentPage and maxPages so queueing a
     * category leaves the visible list's paging alone.
     */
    private int currentPageAll = 0;
    private int maxPagesAll = 1;
    /**
     * From the INDEX extra; 0 hides the add-all menu item.
     */
    private int indexOfCategory = 0;
    /**
     * Collects every product of the category across add-all pages; a new list replaces it each
     * time the user confirms.
     */
    private ArrayList<ProductData> allProductsList;
    /**
     * Built in onOptionsItemSelected, shown when the add-all confirmation is accepted, and
     * dismissed when the chain ends or fails.
     */
    public static ProgressDialog progressDialogAdding;

    /**
     * totalResults of the latest search page; it is only reported in logged events.
     */
    private static int totalProductsInSearch = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView so the inflated layout sees it.
        String lang = Helper.getLocale(this);
        Helper.setLocale(this, lang);
        setContentView(R.layout.activity_products_list);

        // Static paging and list state outlive an instance, so they are reset here for each new
        // screen.
        staticThis = this;
        productsList = new ArrayList<>();
        eventLogger = new MyEventLogger(this);
        currentPage = 0;
        maxPages = 1;
        colorSharedPrefs = getSharedPreferences("APP_COLOR", Context.MODE_PRIVATE);
        colorID = colorSharedPrefs.getInt("COLOR_ID", getColor(R.color.my_black));
        // The spinner is looked up before any request starts, because requestProducts and
        // searchForProducts make it visible synchronously.
        loadingIndicator = findViewById(R.id.progressBar_productsList);
        loadingIndicator.getIndeterminateDrawable().setColorFilter(colorID, PorterDuff.Mode.MULTIPLY);

        // Three entry modes: a system search intent; a barcode search flagged by the SEARCH extra,
        // with the query read through Helper; or category browsing driven by extras.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            isSearchList = true;
            handleSearchIntent(getIntent());
        } else if (getIntent().getBooleanExtra("SEARCH",false)) {
            isSearchList = true;
            searchQuery = Helper.getBarcodeSearchResult(this);
            searchForProducts(searchQuery, true);
        } else {
            isSearchList = false;
            searchQuery = "";
            root = getIntent().getStringExtra("ROOT");
            eventLogger.logFirebaseEvent("browseProductList", "categoryName", root);
            indexOfCategory = getIntent().getIntExtra("INDEX", 0);
            // An empty ID switches requestProducts to the all-products URL.
            id = getIntent().getStringExtra("ID");
            categoryName = getIntent().getStringExtra("NAME");
            requestProducts("");
        }

        holder = findViewById(R.id.product_list_holder);
        Helper.changeTextColor(holder, this, true);

        // The adapter is set after the first request is sent; the callbacks reach productsAdapter
        // only through runOnUiThread posts from worker threads, and those run on the main thread
        // after onCreate returns.
        productsAdapter = new ProductsAdapter(ProductsListActivity.this,productsList);
        listViewProducts = findViewById(R.id.listViewProducts);
        listViewProducts.setAdapter(productsAdapter);
        listViewProducts.setOnItemClickListener(this);
    }

    /**
     * Loads the next page of the visible list; searchFor is used only in search mode, where it is
     * appended to the base search URL. With totalPages 3, calls request pages 0, 1 and 2, and a
     * fourth call returns at the guard because currentPage is 3.
     */
    public static void requestProducts(String searchFor){
        if(currentPage >= maxPages) {
            return;
        }
        loadingIndicator.setVisibility(View.VISIBLE);

        VolleyX.init(staticThis);
        String url = NetworkCallsHelper.searchProductsURL(staticThis);
        // Four URL shapes: search text appended to the search URL; an empty id picks the
        // all-products URL with its own "?currentPage=" query; a non-empty root adds a relevance
        // and category filter on id; otherwise id itself is appended. id and root are dereferenced
        // here, so category mode needs both extras.
        if (isSearchList) {
            url += searchFor + "&currentPage=" + currentPage + "&fields=FULL";
        } else {
            if (id.equals("")) {
                url = NetworkCallsHelper.searchAllProductsURL(staticThis);
                url += "?currentPage=" + currentPage + "&fields=FULL";
            } else {
                if (!root.equals("")) {
                    url += ":relevance:category:" + id + "&currentPage=" + currentPage + "&fields=FULL";
                } else {
                    url += id + "&currentPage=" + currentPage + "&fields=FULL";
                }
            }
        }

        // Advanced before sending, so a call made while this page is still loading asks for the
        // next page rather than this one; pageFailed steps it back on failure.
        currentPage++;
        StringRequest request = new StringRequest(Request.Method.GET, url, null, null) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization","Bearer " + Helper.getUserData(staticThis).getUser_token());
                return headers;
            }
        };
        // The request runs on the io scheduler and its callbacks on a new thread, so every UI
        // change below goes through runOnUiThread; retry(10) resubscribes up to ten times before
        // onError is reached.
        VolleyX.from(request)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .retry(10)
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        Log.d("requestProducts", "onCompleted");
                        // invalidateOptionsMenu reruns onCreateOptionsMenu, so the add-all item
                        // can appear once the list holds products.
                        staticThis.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingIndicator.setVisibility(View.GONE);
                                productsAdapter.notifyDataSetChanged();
                                staticThis.invalidateOptionsMenu();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("requestProducts", "onError");
                        e.printStackTrace();
                        pageFailed();
                    }

                    @Override
                    public void onNext(String response) {
                        try {
                            JSONObject object = new JSONObject(Helper.fixText(response));
                            // A missing pagination block or products array throws JSONException
                            // and the rest of the page is dropped; products already posted before
                            // the exception stay in the list.
                            JSONObject paginationJSON = object.getJSONObject("pagination");
                            // Every page overwrites maxPages, so the guard follows the latest
                            // totalPages; if totalPages is 0, the next call stops at once because
                            // currentPage is already 1.
                            maxPages = paginationJSON.getInt("totalPages");
                            allProductsCount = paginationJSON.getInt("totalResults");
                            JSONArray products = object.getJSONArray("products");
                            for (int i = 0; i < products.length(); i++) {
                                JSONObject current = products.getJSONObject(i);

                                // name and code are required here; a product lacking either throws
                                // and ends parsing of this page.
                                String product_name = current.getString("name");
                                String product_code = current.getString("code");
                                String imageURL = "";

                                // Keeps the URL of the last image whose format is "product" and
                                // whose type is "primary", compared case-insensitively; with no
                                // match imageURL stays empty. For example, images of format/type
                                // thumbnail/primary, product/gallery and product/PRIMARY give the
                                // third URL.
                                if (current.has("images")) {
                                    JSONArray images = current.getJSONArray("images");
                                    for (int x = 0; x < images.length(); x++) {
                                        JSONObject image = images.getJSONObject(x);

                                        String format = image.getString("format");
                                        String imageType = image.getString("imageType");
                                        String url = image.getString("url");
                                        if (format.toLowerCase().equals("product") && imageType.toLowerCase().equals("primary")) {
                                            imageURL = url;
                                        }
                                    }
                                }

                                String product_summary = "";
                                if (current.has("summary")) {
                                    product_summary = current.getString("summary");
                                }

                                // A missing price becomes 0.0, a missing strikePrice leaves
                                // negative infinity, and rating stays the string "0" when absent.
                                double product_price_lev = 0.0;
                                if (current.has("price")) {
                                    JSONObject price = current.getJSONObject("price");
                                    product_price_lev = price.getDouble("value");
                                }

                                double product_strike_price_lev = Double.NEGATIVE_INFINITY;
                                if (current.has("strikePrice")) {
                                    JSONObject strikePriceJSON = current.getJSONObject("strikePrice");
                                    product_strike_price_lev = strikePriceJSON.getDouble("value");
                                }

                                String rating = "0";
                                if (current.has("averageRating")) {
                                    rating = current.getString("averageRating");
                                }

                                ProductData productData = new ProductData(product_name, product_code, imageURL, product_summary, product_price_lev, product_strike_price_lev, rating);

                                // Each product is posted to the main thread on its own, so rows
                                // appear one by one and productsList is not touched from this
                                // worker thread.
                                staticThis.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        productsList.add(productData);
                                        productsAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * A page request failed after all retries: the spinner goes, the user is told, and the lost
     * page is asked for again the next time the last row shows.
     */
    private static void pageFailed() {
        staticThis.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs on the main thread after the increment made when the request was sent;
                // if page 2 fails, currentPage goes from 3 back to 2, so the next call asks for
                // page 2 again.
                currentPage--;
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(staticThis, staticThis.getString(R.string.simple_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A search intent without a QUERY extra is treated as a barcode search, with the query read
     * through Helper.getBarcodeSearchResult; this flag decides which event searchForProducts logs.
     */
    private void handleSearchIntent(Intent intent) {
        boolean isBarcode = false;
        searchQuery = intent.getStringExtra(SearchManager.QUERY);
        if (searchQuery == null) {
            isBarcode = true;
            searchQuery = Helper.getBarcodeSearchResult(this);
        }
        searchForProducts(searchQuery, isBarcode);
    }

    /**
     * Uses the same guard and counter as requestProducts and shares currentPage and maxPages with
     * it, but the whole URL comes from NetworkCallsHelper with the page index passed in. Barcode
     * searches log one event per product received, and manual searches log one event per completed
     * page.
     */
    public static void searchForProducts(final String textQuery, final boolean isBarcode) {
        if(currentPage >= maxPages) {
            return;
        }
        loadingIndicator.setVisibility(View.VISIBLE);

        VolleyX.init(staticThis);
        String urlTextQuery = NetworkCallsHelper.searchSpecificProductURL(staticThis, textQuery, currentPage);

        currentPage++;
        StringRequest request = new StringRequest(Request.Method.GET, urlTextQuery, null, null) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization","Bearer " + Helper.getUserData(staticThis).getUser_token());
                return headers;
            }
        };
        VolleyX.from(request)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .retry(10)
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        staticThis.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingIndicator.setVisibility(View.GONE);
                                productsAdapter.notifyDataSetChanged();
                                staticThis.invalidateOptionsMenu();
                                // Logged here, after the page's products have been parsed, so
                                // totalProductsInSearch already holds that page's totalResults.
                                if (!isBarcode) {
                                    eventLogger.logFirebaseEvent("searchCatalogManual", "searchText", textQuery, "numberOfResults", String.valueOf(totalProductsInSearch));
                                }
                            }
                        });

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pageFailed();
                    }

                    @Override
                    public void onNext(String response) {
                        try {
                            JSONObject object = new JSONObject(Helper.fixText(response));
                            JSONObject paginationJSON = object.getJSONObject("pagination");
                            maxPages = paginationJSON.getInt("totalPages");
                            // totalResults goes to totalProductsInSearch, not allProductsCount, so
                            // search pages leave the add-all count as it was; the menu hides
                            // add-all for searches.
                            totalProductsInSearch = paginationJSON.getInt("totalResults");
                            JSONArray products = object.getJSONArray("products");
                            for (int i = 0; i < products.length(); i++) {
                                JSONObject current = products.getJSONObject(i);

                                String product_name = "", product_code, imageURL;

                                // Here name is optional and defaults to empty, while code is still
                                // required.
                                if (current.has("name")) {
                                    product_name = current.getString("name");
                                }
                                product_code = current.getString("code");
                                imageURL = "";

                                if (current.has("images")) {
                                    JSONArray images = current.getJSONArray("images");
                                    for (int x = 0; x < images.length(); x++) {
                                        JSONObject image = images.getJSONObject(x);

                                        String format = image.getString("format");
                                        String imageType = image.getString("imageType");
                                        String url = image.getString("url");
                                        if (format.toLowerCase().equals("product") && imageType.toLowerCase().equals("primary")) {
                                            imageURL = url;
                                        }
                                    }
                                }

                                String product_summary = "";
                                if (current.has("summary")) {
                                    product_summary = current.getString("summary");
                                }

                                double product_price_lev = 0.0;
                                if (current.has("price")) {
                                    JSONObject price = current.getJSONObject("price");
                                    product_price_lev = price.getDouble("value");
                                }

                                double product_strike_price_lev = Double.NEGATIVE_INFINITY;
                                if (current.has("strikePrice")) {
                                    JSONObject strikePriceJSON = current.getJSONObject("strikePrice");
                                    product_strike_price_lev = strikePriceJSON.getDouble("value");
                                }

                                String rating = "0";
                                if (current.has("averageRating")) {
                                    rating = current.getString("averageRating");
                                }

                                ProductData productData = new ProductData(product_name, product_code, imageURL, product_summary, product_price_lev, product_strike_price_lev, rating);

                                // Each product of a barcode search is logged with its own code and
                                // the search's total.
                                if (isBarcode) {
                                    eventLogger.logFirebaseEvent("searchCatalogBarcode", "barcode", textQuery, "numberOfResults", String.valueOf(totalProductsInSearch), "productId", product_code);
                                }

                                staticThis.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        productsList.add(productData);
                                        productsAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Fetches one page of 100 category products and requests the next page from onCompleted, so
     * pages arrive one after another into allProductsList. It always filters on id. For example,
     * 250 results give totalPages 3: pages 0, 1 and 2 are fetched, and after the third completes,
     * currentPageAll equals maxPagesAll and the collected products are handed on.
     */
    private void requestAllProductsInCategory() {
        if(currentPageAll >= maxPagesAll) {
            return;
        }
        VolleyX.init(this);
        String url = NetworkCallsHelper.searchProductsURL(this);
        url += ":relevance:category:" + id + "&currentPage=" + currentPageAll + "&pageSize=100&fields=FULL";

        // Advanced before sending so that onCompleted can compare it with maxPagesAll to tell
        // whether this was the last page.
        currentPageAll++;

        StringRequest request = new StringRequest(Request.Method.GET, url, null, null) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization","Bearer " + Helper.getUserData(getApplicationContext()).getUser_token());
                return headers;
            }
        };

        VolleyX.from(request)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .retry(10)
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        Log.d("requestAllProducts", "onCompleted");
                        // After the last page the progress dialog closes and the collected list is
                        // checked against the printing list; otherwise this worker-thread callback
                        // starts the next page.
                        if (currentPageAll == maxPagesAll) {
                            progressDialogAdding.dismiss();
                            addAllToPrintingList(allProductsList);
                        } else {
                            requestAllProductsInCategory();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("requestAllProducts", "onError");
                        // After the retries are used up only the progress dialog closes; products
                        // gathered so far stay in allProductsList without being added, and the
                        // next confirmation replaces that list.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialogAdding.dismiss();
                            }
                        });

                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String response) {
                        try {
                            JSONObject object = new JSONObject(Helper.fixText(response));
                            JSONObject paginationJSON = object.getJSONObject("pagination");
                            // Only totalPages is read here. Products go straight into
                            // allProductsList on this worker thread, and no two pages are parsed
                            // at once because the chain sends one page at a time.
                            maxPagesAll = paginationJSON.getInt("totalPages");
                            JSONArray products = object.getJSONArray("products");
                            for (int i = 0; i < products.length(); i++) {
                                JSONObject current = products.getJSONObject(i);

                                String product_name = current.getString("name");
                                String product_code = current.getString("code");
                                String imageURL = "";

                                if (current.has("images")) {
                                    JSONArray images = current.getJSONArray("images");
                                    for (int x = 0; x < images.length(); x++) {
                                        JSONObject image = images.getJSONObject(x);

                                        String format = image.getString("format");
                                        String imageType = image.getString("imageType");
                                        String url = image.getString("url");
                                        if (format.toLowerCase().equals("product") && imageType.toLowerCase().equals("primary")) {
                                            imageURL = url;
                                        }
                                    }
                                }

                                String product_summary = "";
                                if (current.has("summary")) {
                                    product_summary = current.getString("summary");
                                }

                                double product_price_lev = 0.0;
                                if (current.has("price")) {
                                    JSONObject price = current.getJSONObject("price");
                                    product_price_lev = price.getDouble("value");
                                }

                                double product_strike_price_lev = Double.NEGATIVE_INFINITY;
                                if (current.has("strikePrice")) {
                                    JSONObject strikePriceJSON = current.getJSONObject("strikePrice");
                                    product_strike_price_lev = strikePriceJSON.getDouble("value");
                                }

                                String rating = "0";
                                if (current.has("averageRating")) {
                                    rating = current.getString("averageRating");
                                }

                                ProductData productData = new ProductData(product_name, product_code, imageURL, product_summary, product_price_lev, product_strike_price_lev, rating);
                                allProductsList.add(productData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Called off the main thread by the add-all chain, so dialogs and toasts are posted with
     * runOnUiThread. More than one product goes to the duplicate check. A single product is
     * checked by code and is either reported as already queued or added with a toast. An empty
     * list does nothing.
     */
    private void addAllToPrintingList(final ArrayList<ProductData> allProductsInCategory) {
        if (allProductsInCategory.size() > 1) {
            checkMultipleProducts(allProductsInCategory);
        } else if (allProductsInCategory.size() == 1) {
            if (Helper.isPrintingListContainingProductCode(this, allProductsInCategory.get(0).getProductCode())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlreadyAddedDialog(allProductsInCategory.get(0));
                    }
                });
            } else {
                Helper.addProductToList(this, allProductsInCategory.get(0));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.item_word_txt) + " \"" + allProductsInCategory.get(0).getProductName() + "\" " + getString(R.string.added_to_queue_msg), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Splits the incoming products by code into those already in the stored printing list, which
     * are only counted, and the rest. With queued codes A and B and incoming A, C and D, counter
     * is 1 and notContainedProducts holds C and D, so the dialog reports one duplicate and its OK
     * adds C and D. With no duplicates the rest are added at once, and the toast reads the count
     * from Helper.newProductsCount.
     */
    public void checkMultipleProducts(final ArrayList<ProductData> newProductsList) {
        ArrayList<ProductData> printingList = new ArrayList<>(Helper.getPrintingList(this));
        int counter = 0;
        ArrayList<ProductData> notContainedProducts = new ArrayList<>();

        ArrayList<String> printingCodes = new ArrayList<>();
        for (ProductData data : printingList) {
            printingCodes.add(data.getProductCode());
        }

        for (ProductData newData : newProductsList) {
            if (printingCodes.contains(newData.getProductCode())) {
                counter++;
            } else {
                notContainedProducts.add(newData);
            }
        }
        if (counter > 0) {
            final int finalCounter = counter;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlreadyAddedMultipleDialog(finalCounter, notContainedProducts);
                }
            });
        } else {
            Helper.addMultipleProductsToPrintingList(this, notContainedProducts);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), Helper.newProductsCount + " " + getString(R.string.products_plural) + " " + getString(R.string.added_to_queue_msg_plural), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Cannot be cancelled, so it closes only through its buttons. When every product was already
     * queued there is only OK, which closes it. Otherwise Cancel closes without adding, and OK
     * adds newProducts and toasts the count.
     */
    private void showAlreadyAddedMultipleDialog(int count, final ArrayList<ProductData> newProducts) {
        AlertDialog.Builder dialogInfo = new AlertDialog.Builder(this);
        dialogInfo.setCancelable(false);
        TextView tv = new TextView(this);

        if (newProducts.size() == 0) {
            tv.setText(getString(R.string.error_already_added_all));
        } else {
            String message = count + " " + getString(R.string.error_already_added_multiple);
            tv.setText(message);
            dialogInfo.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        tv.setPadding(20, 30, 20, 30);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getColor(R.color.brico_green));

        dialogInfo.setCustomTitle(tv);
        dialogInfo.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (newProducts.size() == 0) {
                    dialog.cancel();
                } else {
                    Helper.addMultipleProductsToPrintingList(getApplicationContext(), newProducts);
                    Toast.makeText(getApplicationContext(), Helper.newProductsCount + " " + getString(R.string.products_plural) + " " + getString(R.string.added_to_queue_msg_plural), Toast.LENGTH_LONG).show();
                }
            }
        });
        dialogInfo.show();
    }

    /**
     * Tells the user that this single product is already queued; its OK only closes the dialog.
     */
    public void showAlreadyAddedDialog(final ProductData productData) {
        AlertDialog.Builder dialogInfo = new AlertDialog.Builder(this);
        dialogInfo.setCancelable(false);
        TextView tv = new TextView(this);

        String message = "'" + productData.getProductName() + "' " + getString(R.string.error_already_added_to_print);
        tv.setText(message);
        tv.setPadding(20, 30, 20, 30);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getColor(R.color.brico_green));

        dialogInfo.setCustomTitle(tv);
        dialogInfo.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialogInfo.show();
    }

    /**
     * Asks whether to queue productsCount products of root. OK resets the add-all state, shows the
     * progress dialog and starts the chain; that progress dialog is built in
     * onOptionsItemSelected, so it has to exist before this dialog is shown.
     */
    private void showDialogAddingAllProducts(final int productsCount) {
        AlertDialog.Builder dialogInfo = new AlertDialog.Builder(this);
        dialogInfo.setCancelable(false);
        TextView tv = new TextView(this);
        String message = getString(R.string.add_all_question_part1) + " " + productsCount + " " + getString(R.string.add_all_question_part2) + " \"" + root + "\"?";
        tv.setText(message);
        tv.setPadding(20, 30, 20, 30);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getColor(R.color.brico_green));

        dialogInfo.setCustomTitle(tv);

        dialogInfo.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Fresh state on each confirmation, so a second add-all reuses no products or page
                // counters from an earlier run.
                allProductsList = new ArrayList<>();
                currentPageAll = 0;
                maxPagesAll = 1;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialogAdding.show();
                    }
                });

                requestAllProductsInCategory();
            }
        });
        dialogInfo.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialogInfo.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows with an empty product code do not open the details screen; other rows pass their
        // code as the productCode extra.
        ProductData productData = productsList.get(position);
        if (!productData.productCode.equals("")) {
            Intent intent = new Intent(this, ProductInformationActivity.class);
            intent.putExtra("productCode", productData.getProductCode());
            startActivity(intent);
        }
    }

    /**
     * A new search arriving while this activity is on top reuses it. The page counters go back to
     * their start, as in onCreate, and the list is cleared before the new query is requested.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        currentPage = 0;
        maxPages = 1;
        // Forced into search mode, since a new intent here is handled as a search. onNewIntent
        // runs on the main thread, where runOnUiThread runs the block at once, so the list is
        // empty before handleSearchIntent sends the new request.
        isSearchList = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                productsList.clear();
                productsAdapter.notifyDataSetChanged();
            }
        });
        handleSearchIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The color is read again on each resume, so a change made while this screen was hidden
        // reaches the spinner.
        colorID = colorSharedPrefs.getInt("COLOR_ID", getColor(R.color.my_black));
        loadingIndicator.getIndeterminateDrawable().setColorFilter(colorID, PorterDuff.Mode.SRC_ATOP);
        // The title is the search query in search mode and the category label otherwise.
        if (isSearchList) {
            Helper.setActionBarTitle(this, getSupportActionBar(), searchQuery);
        } else {
            Helper.setActionBarTitle(this, getSupportActionBar(), root);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.add_all_to_print:
                // This local shadows the field and only feeds the progress dialog message.
                String categoryName;
                if (isSearchList) {
                    categoryName = searchQuery;
                } else {
                    categoryName = root;
                }
                // With allProductsCount at 0 nothing opens. The progress dialog is built here,
                // before the confirmation dialog, because that dialog's OK shows it.
                if (allProductsCount > 0) {
                    progressDialogAdding = new ProgressDialog(this);
                    progressDialogAdding.setMessage(getString(R.string.adding_all_from_category_part1) + " \"" + categoryName + "\" "
                            + getString(R.string.adding_all_from_category_part2));
                    progressDialogAdding.setIndeterminate(false);
                    progressDialogAdding.setCancelable(false);
                    showDialogAddingAllProducts(allProductsCount);
                }
                return true;
            case R.id.homepage_icon:
                // Hands RESULT_FINISH back to the starting activity before closing.
                this.setResult(RESULT_FINISH);
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_no_group, menu);
        // Add-all stays hidden until some products are loaded, for every search list, and when the
        // INDEX extra was 0. The list callbacks call invalidateOptionsMenu so this check reruns as
        // pages arrive.
        if (productsList.isEmpty() || isSearchList || indexOfCategory == 0) {
            menu.findItem(R.id.add_all_to_print).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }
}
