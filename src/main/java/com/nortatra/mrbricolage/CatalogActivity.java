package com.nortatra.mrbricolage;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.nortatra.mrbricolage.adapters.CategoryAdapter;
import com.nortatra.mrbricolage.data.CategoryData;
import com.nortatra.mrbricolage.helpers.Helper;

import java.util.ArrayList;

/**
 * The category tree loaded at sign-in (Helper.mainCat), one level at a time, with a text search
 * and a barcode search. A category with subcategories opens them; a category without any, or the
 * "show all" row, opens its products. Back goes up one level, and closes the screen at the top.
 */
public class CatalogActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final int BARCODE_SEARCH_REQUEST = 100;
    private static final int PRODUCTS_LIST_REQUEST = 200;
    // ProductsListActivity's result when its home icon is tapped.
    private static final int RESULT_FINISH = 2;

    // The opened categories from the top (Helper.mainCat) down to the one shown. The top is
    // depth 0, its subcategories depth 1, and so on.
    private ArrayList<CategoryData> openedCategories;
    private CategoryAdapter categoryAdapter;
    private ListView categoriesListView;
    private EditText searchEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String lang = Helper.getLocale(this);
        Helper.setLocale(this, lang);
        setContentView(R.layout.activity_catalog);

        searchEditText = findViewById(R.id.catalog_search_edittext);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchByText();
                    return true;
                }
                return false;
            }
        });

        Button barcodeButton = findViewById(R.id.catalog_barcode_button);
        barcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent barcodeIntent = new Intent(CatalogActivity.this, BarcodeSearchActivity.class);
                startActivityForResult(barcodeIntent, BARCODE_SEARCH_REQUEST);
            }
        });

        categoriesListView = findViewById(R.id.catalog_listview);
        categoriesListView.setOnItemClickListener(this);

        openedCategories = new ArrayList<>();
        openedCategories.add(Helper.mainCat);
        showCurrentCategory();

        LinearLayout holder = findViewById(R.id.catalog_holder);
        Helper.changeTextColor(holder, this, true);
        Helper.setupUI(holder, this);
    }

    /**
     * Lists the subcategories of the last opened category, with "show all" last, and titles the
     * screen with its name (the catalog title at the top).
     */
    private void showCurrentCategory() {
        CategoryData current = openedCategories.get(openedCategories.size() - 1);
        categoryAdapter = new CategoryAdapter(this, new ArrayList<>(current.getSubcategories()));
        categoriesListView.setAdapter(categoryAdapter);

        String title = openedCategories.size() == 1 ? getString(R.string.catalog_title) : current.getName();
        Helper.setActionBarTitle(this, getSupportActionBar(), title);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryData current = openedCategories.get(openedCategories.size() - 1);
        if (position == categoryAdapter.getCount() - 1) {
            // "show all": every product at the top, else the products of the shown category.
            if (openedCategories.size() == 1) {
                openProductsList(categoryAdapter.getItem(position).getName(), "", 0);
            } else {
                openProductsList(current.getName(), current.getId(), openedCategories.size() - 1);
            }
            return;
        }

        CategoryData category = categoryAdapter.getItem(position);
        if (category.getSubcategories().size() > 0) {
            openedCategories.add(category);
            showCurrentCategory();
        } else {
            openProductsList(category.getName(), category.getId(), openedCategories.size());
        }
    }

    private void openProductsList(String name, String categoryId, int depth) {
        Intent productsIntent = new Intent(this, ProductsListActivity.class);
        productsIntent.putExtra("ROOT", name);
        productsIntent.putExtra("ID", categoryId);
        productsIntent.putExtra("NAME", name);
        productsIntent.putExtra("INDEX", depth);
        startActivityForResult(productsIntent, PRODUCTS_LIST_REQUEST);
    }

    private void searchByText() {
        String query = searchEditText.getText().toString().trim();
        if (!query.isEmpty()) {
            Intent searchIntent = new Intent(this, ProductsListActivity.class);
            searchIntent.setAction(Intent.ACTION_SEARCH);
            searchIntent.putExtra(SearchManager.QUERY, query);
            startActivityForResult(searchIntent, PRODUCTS_LIST_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BARCODE_SEARCH_REQUEST) {
            // The scanner finishes with the scanned text, or is cancelled with none.
            if (resultCode == RESULT_OK && data != null && data.getStringExtra(Intents.Scan.RESULT) != null) {
                Helper.storeBarcodeSearchResult(this, data.getStringExtra(Intents.Scan.RESULT));
                Intent productsIntent = new Intent(this, ProductsListActivity.class);
                productsIntent.putExtra("SEARCH", true);
                startActivityForResult(productsIntent, PRODUCTS_LIST_REQUEST);
            }
        } else if (requestCode == PRODUCTS_LIST_REQUEST && resultCode == RESULT_FINISH) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (openedCategories.size() > 1) {
            openedCategories.remove(openedCategories.size() - 1);
            showCurrentCategory();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
