package com.nortatra.mrbricolage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.nortatra.mrbricolage.helpers.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class CatalogTest extends ServerTest {

    /** Signs in and opens the catalog from the main screen's store button. */
    private CatalogActivity openCatalog() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_store).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CatalogActivity.class, intent).setup().get();
    }

    /** The shown rows, each as its name followed by its ">>" mark, if any. */
    private static String rows(Activity catalog) {
        ListView list = catalog.findViewById(R.id.catalog_listview);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.cat_name)).getText())
                    .append(((TextView) row.findViewById(R.id.cat_has_sub)).getText()).append('|');
        }
        return rows.toString();
    }

    private static void click(Activity catalog, int position) {
        ListView list = catalog.findViewById(R.id.catalog_listview);
        list.performItemClick(null, position, position);
    }

    private static void assertOpensList(Activity catalog, String name, String id, int index) {
        Intent intent = shadowOf(catalog).getNextStartedActivity();
        assertEquals(ProductsListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(name, intent.getStringExtra("ROOT"));
        assertEquals(name, intent.getStringExtra("NAME"));
        assertEquals(id, intent.getStringExtra("ID"));
        assertEquals(index, intent.getIntExtra("INDEX", -1));
    }

    @Test
    public void catalogDrillsDownToALeafAndBackGoesUpThenCloses() {
        CatalogActivity catalog = openCatalog();
        String all = catalog.getString(R.string.showAll);
        assertEquals("Tools>>|Paints>>|Garden>>|" + all + "|", rows(catalog));
        click(catalog, 0);
        assertEquals("Power tools>>|Hand tools>>|" + all + "|", rows(catalog));
        click(catalog, 0);
        assertEquals("Drills|Saws|" + all + "|", rows(catalog));
        click(catalog, 0);
        assertOpensList(catalog, "Drills", "1110", 3);

        catalog.onBackPressed();
        assertEquals("Power tools>>|Hand tools>>|" + all + "|", rows(catalog));
        catalog.onBackPressed();
        assertEquals("Tools>>|Paints>>|Garden>>|" + all + "|", rows(catalog));
        assertFalse(catalog.isFinishing());
        catalog.onBackPressed();
        assertTrue(catalog.isFinishing());
    }

    @Test
    public void showAllListsTheShownCategoryOrAtTheTopEveryProduct() {
        CatalogActivity catalog = openCatalog();
        click(catalog, 3);
        assertOpensList(catalog, catalog.getString(R.string.showAll), "", 0);
        click(catalog, 1);
        click(catalog, 2);
        assertOpensList(catalog, "Paints", "2000", 1);
        click(catalog, 1);
        assertOpensList(catalog, "Varnishes", "2200", 2);
    }

    @Test
    public void textSearchListsTheMatches() {
        CatalogActivity catalog = openCatalog();
        EditText search = catalog.findViewById(R.id.catalog_search_edittext);
        search.setText("jigsaw");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent intent = shadowOf(catalog).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("jigsaw", intent.getStringExtra(SearchManager.QUERY));

        ProductsListActivity list = Robolectric.buildActivity(ProductsListActivity.class, intent).setup().get();
        waitFor(() -> ProductsListActivity.productsList.size() == 1);
        assertEquals("112002", ProductsListActivity.productsList.get(0).getProductCode());
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.add_all_to_print).isVisible());
    }

    @Test
    public void aSearchAfterOneWithoutMatchesListsItsOwnAndAFailedOneSaysSo() {
        openCatalog();
        Intent search = new Intent(app, ProductsListActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzz");
        ActivityController<ProductsListActivity> list = Robolectric.buildActivity(ProductsListActivity.class, search).setup();
        View spinner = list.get().findViewById(R.id.progressBar_productsList);
        waitFor(() -> spinner.getVisibility() == View.GONE);
        list.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "jigsaw"));
        waitFor(() -> ProductsListActivity.productsList.size() == 1);

        storeToken("expired");
        list.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "saw"));
        waitFor(() -> list.get().getString(R.string.simple_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, spinner.getVisibility());
        assertTrue(ProductsListActivity.productsList.isEmpty());
    }

    @Test
    public void barcodeScanIsStoredAndListed() {
        CatalogActivity catalog = openCatalog();
        catalog.findViewById(R.id.catalog_barcode_button).performClick();
        Intent scan = shadowOf(catalog).getNextStartedActivity();
        assertEquals(BarcodeSearchActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(catalog).clearNextStartedActivities();
        shadowOf(catalog).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(catalog).peekNextStartedActivity());
        shadowOf(catalog).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "3800001120014"));
        assertEquals("3800001120014", Helper.getBarcodeSearchResult(app));
        Intent intent = shadowOf(catalog).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("SEARCH", false));

        Robolectric.buildActivity(ProductsListActivity.class, intent).setup();
        waitFor(() -> ProductsListActivity.productsList.size() == 1);
        assertEquals("112001", ProductsListActivity.productsList.get(0).getProductCode());
        Robolectric.buildActivity(BarcodeSearchActivity.class, scan).setup(); // the scanner itself starts
    }
}
