/*
 * Checks MainActivity's navigation: each button and each options-menu item must start its expected
 * screen, and the notes and inventory buttons open the same scanner, told apart by the
 * ACTIVITY_TYPE extra. It also checks that products cached in preferences are loaded into
 * Helper.cachedProducts, that a missing cache leaves an empty map, and that the screen stays
 * usable after the stored user is cleared or after a QA account's update check.
 */
package com.nortatra.mrbricolage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;

import com.nortatra.mrbricolage.helpers.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends ServerTest {
    /**
     * Returns the intent the click started, or null if none; getNextStartedActivity consumes it,
     * so each call sees only its own click.
     */
    private Intent clickAndGetStarted(MainActivity main, int buttonId) {
        main.findViewById(buttonId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void buttonsAndMenuOpenTheirScreensAndCachedProductsAreLoaded() {
        signIn();
        // The cache is JSON keyed by product code, written before the activity is built so its
        // setup loads it.
        app.getSharedPreferences("CACHED_PRODUCTS", 0).edit()
                .putString("PRODUCTS_JSON", "{\"112001\":{\"productCode\":\"112001\",\"productName\":\"Circular saw\"}}").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Circular saw", Helper.cachedProducts.get("112001").getProductName());

        assertEquals(LabelsListActivity.class.getName(), clickAndGetStarted(main, R.id.btn_labels).getComponent().getClassName());
        Intent notes = clickAndGetStarted(main, R.id.btn_notes);
        assertEquals(InventoryScannerActivity.class.getName(), notes.getComponent().getClassName());
        assertEquals(111, notes.getIntExtra("ACTIVITY_TYPE", 0));
        assertEquals(222, clickAndGetStarted(main, R.id.btn_inventory).getIntExtra("ACTIVITY_TYPE", 0));
        assertEquals(CatalogActivity.class.getName(), clickAndGetStarted(main, R.id.btn_store).getComponent().getClassName());

        // A bare MenuBuilder is filled by onCreateOptionsMenu; its items must match screens one
        // for one and in the same order.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        Class<?>[] screens = {SettingsActivity.class, AboutUsActivity.class, ChangePersonalDetailsActivity.class, ChangePasswordActivity.class};
        assertEquals(screens.length, menu.size());
        for (int i = 0; i < screens.length; i++) {
            main.onOptionsItemSelected(menu.getItem(i));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void resumingAfterTheStoredUserIsGoneKeepsTheScreen() {
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The stored user is wiped between creation and resume, and the screen must still open the
        // labels list afterwards.
        app.getSharedPreferences("USER", 0).edit().clear().commit();
        main.pause().resume();
        assertEquals(LabelsListActivity.class.getName(), clickAndGetStarted(main.get(), R.id.btn_labels).getComponent().getClassName());
    }

    @Test
    public void withoutCachedProductsTheCacheStartsEmpty() {
        signIn();
        // With the static cache set to null, setup must leave an empty map rather than null.
        Helper.cachedProducts = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, Helper.cachedProducts.size());
    }

    @Test
    public void qaAccountsUpdateCheckDoesNotBreakTheScreenWithoutPlayStore() {
        signIn("qa.account@vendor.example", "Qa#12345");
        // Waiting for the categories ensures sign-in has finished before MainActivity starts.
        waitFor(() -> Helper.mainCat != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true); // lets the update check's task report
        assertEquals(LabelsListActivity.class.getName(), clickAndGetStarted(main, R.id.btn_labels).getComponent().getClassName());
    }
}
