/*
 * Tests the notes and inventory screens, one scanner activity and one list activity told apart by
 * the ACTIVITY_TYPE extra, each type with its own stored list. A scanner step opens the code
 * dialog, types a code or EAN, waits for the quantity dialog the lookup opens and enters a
 * quantity; add chains these steps for several products. Results are read back from Helper's
 * stored list through stored, from the list rows through rowText and from the job the server
 * recorded. Each test starts signed in through the @Before method.
 */
package com.nortatra.mrbricolage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.nortatra.mrbricolage.data.ProductData;
import com.nortatra.mrbricolage.helpers.Helper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The notes and inventory scanner (InventoryScannerActivity) and list (InventoryNotesListActivity) against the server stand-in. */
public class NotesInventoryTest extends ServerTest {
    /**
     * Values of the ACTIVITY_TYPE extra, the same ones MainActivity puts on its notes and
     * inventory intents.
     */
    private static final int NOTES = 111, INVENTORY = 222;

    @Before
    public void signInAsEmployee() {
        signIn();
    }

    private static InventoryScannerActivity scanner(int type) {
        return Robolectric.buildActivity(InventoryScannerActivity.class,
                new Intent().putExtra("ACTIVITY_TYPE", type)).setup().get();
    }

    private static InventoryNotesListActivity list(int type) {
        return Robolectric.buildActivity(InventoryNotesListActivity.class,
                new Intent().putExtra("ACTIVITY_TYPE", type)).setup().get();
    }

    /**
     * The screen's title is the custom view of its action bar, a TextView.
     */
    private static String title(BaseActivity activity) {
        return ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString();
    }

    /** The options menu as the screen creates and prepares it. */
    private static Menu menu(Activity activity) {
        // RoboMenu is an empty menu; preparing it after creating makes the enabled flags reflect
        // the current list.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs what the click posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next dialog other than the given one and the progress dialog. */
    private static AlertDialog nextDialog(AlertDialog previous) {
        // With previous null any non-progress dialog ends the wait, which is how the quantity
        // dialog of a camera scan is awaited.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types code into the "add by code" dialog, presses OK and returns the dialog the lookup opens. */
    private static AlertDialog addByCode(InventoryScannerActivity scanner, String code) {
        shadowOf(scanner).clickMenuItem(R.id.add_item_by_code);
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(codeDialog).getView()).setText(code);
        click(codeDialog, AlertDialog.BUTTON_POSITIVE);
        return nextDialog(codeDialog);
    }

    private static EditText quantityInput(AlertDialog quantityDialog) {
        // The quantity dialog's view is a row with the input at child 0 and the unit text at child
        // 1.
        return (EditText) ((LinearLayout) shadowOf(quantityDialog).getView()).getChildAt(0);
    }

    private static void enterQuantity(AlertDialog quantityDialog, String quantity) {
        quantityInput(quantityDialog).setText(quantity);
        click(quantityDialog, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Arguments alternate code and quantity, so an odd count fails at index i + 1; every pair runs
     * on the one scanner built here.
     */
    private void add(int type, String... codesAndQuantities) {
        InventoryScannerActivity scanner = scanner(type);
        for (int i = 0; i < codesAndQuantities.length; i += 2) {
            enterQuantity(addByCode(scanner, codesAndQuantities[i]), codesAndQuantities[i + 1]);
        }
    }

    private List<String> stored(int type) {
        List<String> items = new ArrayList<>();
        for (ProductData p : Helper.getNotesInventoryList(app, type)) {
            // Each entry reads as code, x, quantity, plus * when selected, e.g. "121001x2.0*";
            // quantities print as doubles, so 1 shows as 1.0.
            items.add(p.getProductCode() + "x" + p.getQuantity() + (p.isSelected() ? "*" : ""));
        }
        return items;
    }

    private static TextView rowText(InventoryNotesListActivity list, int row, int id) {
        // Rows sit at odd child indexes of the holder, so row 0 is child 1 and row 1 is child 3.
        return ((LinearLayout) list.findViewById(R.id.inv_products_list_holder)).getChildAt(1 + 2 * row).findViewById(id);
    }

    // ---- scanner ----
    @Test
    public void notesButtonOpensScannerWhoseCodeAndQuantityAddToTheNotesListOnly() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both buttons start InventoryScannerActivity; each screen is built from its own intent,
        // and the title shows which list it serves.
        main.findViewById(R.id.btn_inventory).performClick();
        Intent inventoryIntent = shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.btn_notes).performClick();
        Intent notesIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(InventoryScannerActivity.class.getName(), notesIntent.getComponent().getClassName());
        assertEquals(222, inventoryIntent.getIntExtra("ACTIVITY_TYPE", 0));
        InventoryScannerActivity inventory = Robolectric.buildActivity(InventoryScannerActivity.class, inventoryIntent).setup().get();
        InventoryScannerActivity notes = Robolectric.buildActivity(InventoryScannerActivity.class, notesIntent).setup().get();
        assertEquals(notes.getString(R.string.notes_btn_txt), title(notes));
        assertEquals(notes.getString(R.string.inventory_btn_txt), title(inventory));
        // Finish adding stays off until the notes list has an entry.
        assertFalse(menu(notes).findItem(R.id.finish_adding).isEnabled());

        AlertDialog quantityDialog = addByCode(notes, "112001");
        // Product 112001 is counted in pcs. The input refuses a fifth whole digit and a fourth
        // decimal, so 12345 stays 1234 and 1.2345 stays 1.234.
        assertEquals("pcs", ((TextView) ((LinearLayout) shadowOf(quantityDialog).getView()).getChildAt(1)).getText().toString());
        EditText input = quantityInput(quantityDialog);
        input.setText("1234");
        input.append("5");
        assertEquals("1234", input.getText().toString());
        input.setText("1.234");
        input.append("5");
        assertEquals("1.234", input.getText().toString());
        enterQuantity(quantityDialog, "2.5");

        // The entry lands only in the notes list; the inventory list stays empty.
        assertEquals(List.of("112001x2.5"), stored(NOTES));
        assertEquals(List.of(), stored(INVENTORY));
        assertTrue(menu(notes).findItem(R.id.finish_adding).isEnabled());
        // Finish adding opens the list screen for the same type.
        shadowOf(notes).clickMenuItem(R.id.finish_adding);
        Intent listIntent = shadowOf(notes).getNextStartedActivity();
        assertEquals(InventoryNotesListActivity.class.getName(), listIntent.getComponent().getClassName());
        assertEquals(111, listIntent.getIntExtra("ACTIVITY_TYPE", 0));
    }

    @Test
    public void typedEanAndCameraScanSearchFirstThenFetchByCode() throws Exception {
        InventoryScannerActivity scanner = scanner(INVENTORY);
        // A typed EAN is searched first and the product then fetched by code, so the stored entry
        // holds 112001, not the EAN.
        enterQuantity(addByCode(scanner, "3800001120014"), "1");

        // The scan beeps: the speaker is a device this host lacks, so it plays an empty sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Field field = InventoryScannerActivity.class.getDeclaredField("callback");
        field.setAccessible(true);
        ((BarcodeCallback) field.get(scanner)).barcodeResult(
                new BarcodeResult(new Result("3800002111103", null, null, BarcodeFormat.EAN_13), null));
        // A camera result opens its quantity dialog with no code dialog before it, so any new
        // non-progress dialog ends the wait; this product's unit is l.
        AlertDialog quantityDialog = nextDialog(null);
        assertEquals("l", ((TextView) ((LinearLayout) shadowOf(quantityDialog).getView()).getChildAt(1)).getText().toString());
        enterQuantity(quantityDialog, "3");

        assertEquals(List.of("112001x1.0", "211110x3.0"), stored(INVENTORY));
    }

    @Test
    public void unknownCodeOrEanShowsProductNotFoundAndAddsNothing() {
        InventoryScannerActivity scanner = scanner(NOTES);
        String notFound = scanner.getString(R.string.error_product_not_found);
        // The wait compares toast text, so without the reset the second pass would end at once on
        // the first pass's identical toast.
        for (String code : new String[] {"999999", "3800009999990"}) {
            ShadowToast.reset();
            shadowOf(scanner).clickMenuItem(R.id.add_item_by_code);
            AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(codeDialog).getView()).setText(code);
            click(codeDialog, AlertDialog.BUTTON_POSITIVE);
            waitFor(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        }
        assertEquals(List.of(), stored(NOTES));
    }

    @Test
    public void productAlreadyListedAsksFirstNoAddsNothingYesAddsAgain() {
        ActivityController<InventoryScannerActivity> controller = Robolectric.buildActivity(
                InventoryScannerActivity.class, new Intent().putExtra("ACTIVITY_TYPE", NOTES)).setup();
        InventoryScannerActivity scanner = controller.get();
        enterQuantity(addByCode(scanner, "112001"), "1");
        // Leaving for the list and coming back stops the request queue; the next lookup restarts it.
        controller.pause().stop().restart().start().resume();

        // Adding a listed code asks first, with the already-added message in the custom title; No
        // keeps the single entry.
        AlertDialog ask = addByCode(scanner, "112001");
        assertTrue(((TextView) shadowOf(ask).getCustomTitleView()).getText().toString()
                .contains(scanner.getString(R.string.error_already_added_to_notes)));
        click(ask, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("112001x1.0"), stored(NOTES));

        // Yes opens the quantity dialog, and the repeat is stored as a second entry rather than
        // merged with the first.
        ask = addByCode(scanner, "112001");
        click(ask, AlertDialog.BUTTON_POSITIVE);
        enterQuantity(nextDialog(ask), "2.5");
        assertEquals(List.of("112001x1.0", "112001x2.5"), stored(NOTES));
    }

    // ---- list ----
    @Test
    public void notesListShowsItemsAndSendsEveryCodeAndQuantityThenOkEmptiesIt() {
        add(NOTES, "112001", "2.5", "211110", "1");
        InventoryNotesListActivity list = list(NOTES);
        // Rows show name, quantity and unit in brackets; 112001 is counted in pcs and 211110 in l.
        assertEquals("Circular saw 1200W", rowText(list, 0, R.id.inv_productName_listView).getText().toString());
        assertEquals("2.5", rowText(list, 0, R.id.inv_productQuantity_listView).getText().toString());
        assertEquals("[pcs]", rowText(list, 0, R.id.inv_productUoM_listView).getText().toString());
        assertEquals("[l]", rowText(list, 1, R.id.inv_productUoM_listView).getText().toString());

        // Print asks for confirmation first; after yes the wait ends on the success dialog, whose
        // custom title is the success text.
        shadowOf(list).clickMenuItem(R.id.inv_item_print);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        click(question, AlertDialog.BUTTON_POSITIVE);
        AlertDialog success = nextDialog(question);
        assertEquals(list.getString(R.string.products_sent_success),
                ((TextView) shadowOf(success).getCustomTitleView()).getText().toString());

        // The job is typed notes and lists each stored code with its quantity in list order;
        // confirming the success dialog empties the stored list and closes the screen.
        JsonObject job = server.printJobs().get(0);
        assertEquals("notes", job.get("labelType").getAsString());
        assertEquals("[{\"productCode\":\"112001\",\"quantity\":2.5},{\"productCode\":\"211110\",\"quantity\":1.0}]",
                job.get("products").toString());
        click(success, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(), stored(NOTES));
        assertTrue(list.isFinishing());
    }

    @Test
    public void selectAndDeleteMenuItemsLeaveTheRightStoredList() {
        add(INVENTORY, "112001", "1", "121001", "2", "220001", "3");
        InventoryNotesListActivity list = list(INVENTORY);
        Menu menu = menu(list);
        assertTrue(menu.findItem(R.id.inv_item_select_all).isEnabled());
        // Delete selected is off while nothing is selected; child 3 is the second row, 121001, and
        // tapping it marks it selected in storage.
        assertFalse(menu.findItem(R.id.inv_item_delete_selected).isEnabled());

        ((LinearLayout) list.findViewById(R.id.inv_products_list_holder)).getChildAt(3).performClick();
        assertEquals(List.of("112001x1.0", "121001x2.0*", "220001x3.0"), stored(INVENTORY));
        assertTrue(menu(list).findItem(R.id.inv_item_delete_selected).isEnabled());
        shadowOf(list).clickMenuItem(R.id.inv_item_delete_selected);
        assertEquals(List.of("112001x1.0", "220001x3.0"), stored(INVENTORY));

        shadowOf(list).clickMenuItem(R.id.inv_item_select_all);
        assertEquals(List.of("112001x1.0*", "220001x3.0*"), stored(INVENTORY));
        // Select all turns off once every entry is selected, and print turns off once the list is
        // empty.
        assertFalse(menu(list).findItem(R.id.inv_item_select_all).isEnabled());
        shadowOf(list).clickMenuItem(R.id.inv_item_deselect_all);
        assertEquals(List.of("112001x1.0", "220001x3.0"), stored(INVENTORY));
        shadowOf(list).clickMenuItem(R.id.inv_item_delete_all);
        assertEquals(List.of(), stored(INVENTORY));
        assertFalse(menu(list).findItem(R.id.inv_item_print).isEnabled());
    }

    @Test
    public void errorAnswerShowsMessageAndTypeAndLongPressChangesQuantity() {
        // An empty quantity is stored as 0.0, which the server then rejects.
        add(INVENTORY, "112001", "");
        InventoryNotesListActivity list = list(INVENTORY);
        // The latest toast is the one the add left; the wait compares by reference, so it ends
        // when any newer toast appears.
        String added = ShadowToast.getTextOfLatestToast();
        shadowOf(list).clickMenuItem(R.id.inv_item_print);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != added);
        // The toast joins the error's message and type with a line break, and the entry stays as
        // it was.
        assertEquals("Quantity of product '112001' must be above 0\nValidationError", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("112001x0.0"), stored(INVENTORY));

        ((LinearLayout) list.findViewById(R.id.inv_products_list_holder)).getChildAt(1).performLongClick();
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(change).getView()).setText("3");
        click(change, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("112001x3.0"), stored(INVENTORY));
        assertEquals("3.0", rowText(list, 0, R.id.inv_productQuantity_listView).getText().toString());

        shadowOf(list).clickMenuItem(R.id.inv_item_print);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The rejected request recorded no job, so the first job is this corrected one.
        waitFor(() -> server.printJobs().size() == 1);
        JsonObject job = server.printJobs().get(0);
        assertEquals("inventory", job.get("labelType").getAsString());
        assertEquals("[{\"productCode\":\"112001\",\"quantity\":3.0}]", job.get("products").toString());
    }
}
