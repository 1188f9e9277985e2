/*
 * Robolectric tests for the product lists: paging from the catalog, retrying a failed page, adding
 * a whole category to the printing list, and the list of every product.
 * ProductsListActivity.productsList is static and grows as pages arrive, so tests wait on its
 * size. Selecting row 19, the last of the first page of 20, asks for the next page. offersAddAll
 * rebuilds the options menu to read whether add-all is shown, and addAll drives the confirm flow
 * and returns either the resulting toast or the texts of the dialog that follows.
 */
package com.nortatra.mrbricolage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.nortatra.mrbricolage.helpers.Helper;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProductsListTest extends ServerTest {

    private ProductsListActivity openList(String name, String id, int index) {
        signIn();
        // The name is passed as both ROOT and NAME.
        Intent intent = new Intent(app, ProductsListActivity.class)
                .putExtra("ROOT", name).putExtra("NAME", name).putExtra("ID", id).putExtra("INDEX", index);
        return Robolectric.buildActivity(ProductsListActivity.class, intent).setup().get();
    }

    private static boolean offersAddAll(ProductsListActivity list) {
        // A fresh menu is built on each call, so the visibility reflects the list's state now;
        // callers poll it because add-all appears only after loading.
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.add_all_to_print).isVisible();
    }

    /** Taps "add all", confirms, and returns the texts of the dialog (its title first), or the toast, that follows. */
    private static String addAll(ProductsListActivity list) {
        // A later toast is detected by comparing against this one by reference.
        String toast = ShadowToast.getTextOfLatestToast();
        shadowOf(list).clickMenuItem(R.id.add_all_to_print);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // && binds tighter than ||, so the ProgressDialog exclusion applies only to the new-dialog
        // branch: a progress dialog shown while adding does not end the wait.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != toast || ShadowAlertDialog.getLatestAlertDialog() != ask
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // The trailing bar lets callers match the dialog title as a prefix followed by a bar.
        return ShadowToast.getTextOfLatestToast() == toast
                ? String.join("|", ProductInformationTest.texts(latest.getWindow().getDecorView())) + "|"
                : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void categoryListPagesOnTheLastRowOpensAProductAndHomeClosesTheCatalog() {
        signIn();
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        ListView categories = catalog.findViewById(R.id.catalog_listview);
        // Taps the first row three times; the intent read next is the one the last tap started.
        for (int i = 0; i < 3; i++) categories.performItemClick(null, 0, 0);
        Intent intent = shadowOf(catalog).getNextStartedActivity();

        ProductsListActivity list = Robolectric.buildActivity(ProductsListActivity.class, intent).setup().get();
        waitFor(() -> ProductsListActivity.productsList.size() == 20);
        ListView rows = list.findViewById(R.id.listViewProducts);
        rows.setSelection(19);
        // The next page brings the list from 20 to 25, so position 24 is the last product.
        waitFor(() -> ProductsListActivity.productsList.size() == 25);
        rows.performItemClick(null, 24, 24);
        Intent product = shadowOf(list).getNextStartedActivity();
        assertEquals(ProductInformationActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("111025", product.getStringExtra("productCode"));

        shadowOf(list).clickMenuItem(R.id.homepage_icon);
        // Home finishes the list with result code 2, and the catalog finishes when it receives
        // that code.
        assertEquals(2, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());
        shadowOf(catalog).receiveResult(intent, 2, null);
        assertTrue(catalog.isFinishing());
    }

    @Test
    public void aPageThatFailsSaysSoAndIsAskedForAgainWhenTheLastRowShows() {
        ProductsListActivity list = openList("Drills", "1110", 3);
        waitFor(() -> ProductsListActivity.productsList.size() == 20);
        // The old token is kept so it can be restored once the failing page has been seen.
        String token = storeToken("expired");
        ListView rows = list.findViewById(R.id.listViewProducts);
        rows.setSelection(19);
        waitFor(() -> list.getString(R.string.simple_error).equals(ShadowToast.getTextOfLatestToast()));

        storeToken(token);
        // Scrolling away and back shows the last row again, which asks for the failed page anew.
        rows.setSelection(0);
        waitFor(() -> true);
        rows.setSelection(19);
        View spinner = list.findViewById(R.id.progressBar_productsList);
        // The progress bar must be hidden once the retried page arrives.
        waitFor(() -> ProductsListActivity.productsList.size() == 25 && spinner.getVisibility() == View.GONE);
    }

    @Test
    public void addAllAddsTheWholeCategoryOrCountsThoseAlreadyListed() {
        ProductsListActivity list = openList("Drills", "1110", 3);
        waitFor(() -> offersAddAll(list));
        String added = " " + list.getString(R.string.products_plural) + " " + list.getString(R.string.added_to_queue_msg_plural);
        assertEquals("25" + added, addAll(list));

        // Keeps all but the first product in the printing list, so 24 of the 25 are already
        // listed.
        Helper.savePrintingList(app, new ArrayList<>(Helper.getPrintingList(app).subList(1, 25)));
        assertTrue(addAll(list).startsWith("24 " + list.getString(R.string.error_already_added_multiple) + "|"));
        // Confirming adds only the missing product, which brings the list back to 25.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Helper.getPrintingList(app).size() == 25);
        assertEquals("1" + added, ShadowToast.getTextOfLatestToast());

        // With all 25 listed, the dialog says so.
        assertTrue(addAll(list).startsWith(list.getString(R.string.error_already_added_all) + "|"));
    }

    @Test
    public void addAllOfAOneProductCategoryAddsItOrSaysItIsListed() {
        ProductsListActivity list = openList("Varnishes", "2200", 2);
        waitFor(() -> offersAddAll(list));
        // A one-product category uses the single-item message with the name in double quotes.
        assertEquals(list.getString(R.string.item_word_txt) + " \"Yacht varnish 0.75 L\" " + list.getString(R.string.added_to_queue_msg), addAll(list));
        // Repeating shows the name in single quotes in the dialog title, and nothing more is
        // added.
        assertTrue(addAll(list).startsWith("'Yacht varnish 0.75 L' " + list.getString(R.string.error_already_added_to_print) + "|"));
        assertEquals(1, Helper.getPrintingList(app).size());
    }

    @Test
    public void everyProductListPagesButOffersNoAddAll() {
        // An empty ID with index 0 lists every product; paging reaches 35, and add-all stays
        // hidden.
        ProductsListActivity list = openList("All", "", 0);
        waitFor(() -> ProductsListActivity.productsList.size() == 20);
        assertFalse(offersAddAll(list));
        ((ListView) list.findViewById(R.id.listViewProducts)).setSelection(19);
        waitFor(() -> ProductsListActivity.productsList.size() == 35);
    }
}
