/*
 * Drives the labels flow through Robolectric: products reach the stored printing list from
 * ScannerActivity by typed code or a camera result, are shown and edited in LabelsListActivity,
 * and are sent as a print job from PrintSettingsActivity. Most tests seed the list with storeList,
 * build a screen, act on its views, menu items or dialogs, then check the screen and the list
 * Helper keeps in storage through stored, rows and menuState. Work that goes to the server is
 * awaited with waitFor. The toast and dialog shadows are reset before any step whose result is
 * read from the newest toast or dialog.
 */
package com.nortatra.mrbricolage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.nortatra.mrbricolage.data.ProductData;
import com.nortatra.mrbricolage.helpers.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The labels list, adding a label (ScannerActivity) and printing (PrintSettingsActivity). */
public class LabelsTest extends ServerTest {
    /**
     * Names the server gives for codes 112001 and 121001, as the toast texts and row assertions
     * expect.
     */
    private static final String SAW = "Circular saw 1200W", HAMMER = "Claw hammer 500 g";

    // ---- helpers ----

    /** Signs in (the list screens log the stored user's id) and stores the printing list. */
    private void storeList(ProductData... products) {
        signIn();
        ArrayList<ProductData> list = new ArrayList<>();
        for (ProductData p : products) list.add(p);
        // Saved before any activity is built, so its setup loads these entries; the ordered
        // assertions on rows and stored codes follow the order given here.
        Helper.savePrintingList(app, list);
    }

    /**
     * Builds an entry with only the fields these tests vary: quantity is what printing counts and
     * sends, selected decides what print and delete selected act on, and printed decides which of
     * the two holders shows the row.
     */
    private static ProductData product(String name, String code, double qty, boolean selected, boolean printed) {
        ProductData p = new ProductData(name, code, "", "", 1, Double.NEGATIVE_INFINITY, "0");
        p.setQuantity(qty);
        p.setSelected(selected);
        p.setPrinted(printed);
        return p;
    }

    /**
     * Reads the list back from storage, not from the screen, so a passing assertion proves the
     * activity saved its change; with selectedOnly true only selected entries are kept, in stored
     * order.
     */
    private List<String> stored(boolean selectedOnly) {
        List<String> codes = new ArrayList<>();
        for (ProductData p : Helper.getPrintingList(app)) if (!selectedOnly || p.isSelected()) codes.add(p.getProductCode());
        return codes;
    }

    private static List<String> rows(LabelsListActivity labels, int holderId) {
        LinearLayout holder = labels.findViewById(holderId);
        List<String> names = new ArrayList<>();
        // Rows sit at even child indexes of the holder, so the loop steps by two and reads each
        // row's name TextView; an empty holder gives an empty list.
        for (int i = 0; i < holder.getChildCount(); i += 2) {
            names.add(((TextView) holder.getChildAt(i).findViewById(R.id.print_productName_listView)).getText().toString());
        }
        return names;
    }

    private static View row(LabelsListActivity labels, int index) {
        // Same even-index layout as rows, so index 1 is child 2; only the not-yet-printed holder
        // is searched.
        return ((LinearLayout) labels.findViewById(R.id.list_not_printed)).getChildAt(2 * index);
    }

    /** The labels menu as onPrepareOptionsMenu leaves it: the enabled state of items 0..8. */
    private static String menuState(LabelsListActivity labels) {
        // The PopupMenu only supplies an empty Menu; creating and then preparing it makes each
        // item's enabled flag follow the activity's current list and selection, one character per
        // item in menu order.
        Menu menu = new PopupMenu(labels, labels.findViewById(R.id.list_not_printed)).getMenu();
        labels.onCreateOptionsMenu(menu);
        labels.onPrepareOptionsMenu(menu);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) s.append(menu.getItem(i).isEnabled() ? '1' : '0');
        return s.toString();
    }

    private static AlertDialog latestDialog() {
        // Null after ShadowAlertDialog.reset until a new dialog opens, which the checks after a
        // reset rely on.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void answer(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<ScannerActivity> openScanner() {
        signIn();
        // The scanner is reached as a user reaches it, from the labels menu, and built from the
        // very intent the list started, so it gets whatever extras the list adds.
        LabelsListActivity labels = Robolectric.buildActivity(LabelsListActivity.class).setup().get();
        shadowOf(labels).clickMenuItem(R.id.item_add_material);
        Intent intent = shadowOf(labels).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ScannerActivity.class, intent).setup();
    }

    /** Types a code into the "add by code" dialog and waits for the toast or dialog it leads to. */
    private void addByCode(ScannerActivity scanner, String code) {
        // Both shadows are cleared so the wait below can only end on this code's result, not on an
        // earlier toast or dialog.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        shadowOf(scanner).clickMenuItem(R.id.add_item_by_code);
        AlertDialog codeDialog = latestDialog();
        answer(codeDialog, code);
        // Ends on any toast, or on a dialog that is neither the code dialog nor a progress dialog;
        // && binds tighter than ||, so the progress check applies to the dialog case only.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                || latestDialog() != codeDialog && !(latestDialog() instanceof ProgressDialog));
    }

    // ---- add a label ----

    @Test
    public void addMaterialTakesASixDigitCodeIntoThePrintingList() {
        ScannerActivity scanner = openScanner().get();
        // A six-digit code is looked up as it is and answered with a toast that quotes the product
        // name.
        addByCode(scanner, "112001");
        assertEquals("'" + SAW + "' " + scanner.getString(R.string.added_to_printing), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("112001"), stored(false));
    }

    @Test
    public void scanAddsByEanDropsARepeatWithinTwoSecondsAndAListedCodeShowsTheAlreadyAddedDialog() throws Exception {
        ActivityController<ScannerActivity> controller = openScanner();
        ScannerActivity scanner = controller.get();
        // The camera callback is private, so it is read by reflection and called with a decoded
        // EAN-13 result as the camera would call it.
        Field f = ScannerActivity.class.getDeclaredField("callback");
        f.setAccessible(true);
        // The scan beeps: the speaker is a device this host lacks, so it plays an empty sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        BarcodeCallback camera = (BarcodeCallback) f.get(scanner);
        // The assertions below expect this EAN to resolve to the hammer and to be stored under its
        // product code, 121001, not under the EAN.
        camera.barcodeResult(new BarcodeResult(new Result("3800001210012", null, null, BarcodeFormat.EAN_13), null));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("'" + HAMMER + "' " + scanner.getString(R.string.added_to_printing), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("121001"), stored(false));
        ShadowAlertDialog.reset();
        // A second result right after the first is ignored: after the reset no dialog, not even a
        // progress dialog, appears, so no search began.
        camera.barcodeResult(new BarcodeResult(new Result("3800001120014", null, null, BarcodeFormat.EAN_13), null));
        assertNull(latestDialog()); // no search started

        controller.pause().resume(); // onPause stops the shared queue; the next lookup starts it again
        addByCode(scanner, "121001");
        // An already listed code gives no toast but a dialog whose custom title names the product,
        // and the list keeps its single entry.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(scanner.getString(R.string.item_word_txt) + " '" + HAMMER + "' " + scanner.getString(R.string.error_already_added_to_print),
                ((TextView) shadowOf(latestDialog()).getCustomTitleView()).getText().toString());
        assertEquals(List.of("121001"), stored(false));
    }

    @Test
    public void unknownCodeOrEanShowsNotFoundAndAnEmptyEntryJustCloses() {
        ScannerActivity scanner = openScanner().get();
        // A code and an EAN the server cannot match both end in the same not-found toast.
        String notFound = scanner.getString(R.string.error_product_not_found);
        addByCode(scanner, "999999");
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());
        addByCode(scanner, "3800009999990");
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());

        shadowOf(scanner).clickMenuItem(R.id.add_item_by_code);
        AlertDialog codeDialog = latestDialog();
        // An empty entry just closes the dialog and stores nothing, so no wait is needed.
        answer(codeDialog, "");
        assertFalse(codeDialog.isShowing());
        assertTrue(stored(false).isEmpty());
    }

    // ---- labels list ----

    @Test
    public void labelsListShowsNewLabelsAndATapSelectsARow() {
        storeList(product(SAW, "112001", 1, false, false), product(HAMMER, "121001", 1, false, false));
        LabelsListActivity labels = Robolectric.buildActivity(LabelsListActivity.class).setup().get();
        assertEquals(List.of(SAW, HAMMER), rows(labels, R.id.list_not_printed));
        assertTrue(rows(labels, R.id.list_already_printed).isEmpty());
        // add, print, new, all, deselect, inverse, delete printed, delete selected, delete all
        assertEquals("101101001", menuState(labels));

        // At the start, "101101001", only add, new, all, inverse and delete all are on, since
        // nothing is selected or printed. Tapping the second row colours it brico_green and stores
        // it as selected; print, deselect and delete selected then turn on, giving "111111011".
        row(labels, 1).performClick();
        assertEquals(labels.getColor(R.color.brico_green), ((ColorDrawable) row(labels, 1).getBackground()).getColor());
        assertEquals(List.of("121001"), stored(true));
        assertEquals("111111011", menuState(labels));

        // With the first row selected too, no new label is left unselected, so select new and
        // select all turn off: "110011011".
        row(labels, 0).performClick();
        assertEquals("110011011", menuState(labels));
    }

    @Test
    public void menuFollowsPrintedLabelsAndAnEmptyList() {
        // One printed, unselected label shows in the already-printed holder, and the menu reads
        // "100101101": all, inverse and delete printed are on besides add and delete all; after
        // delete all only add remains.
        storeList(product(SAW, "112001", 1, false, true));
        LabelsListActivity labels = Robolectric.buildActivity(LabelsListActivity.class).setup().get();
        assertEquals(List.of(SAW), rows(labels, R.id.list_already_printed));
        assertEquals("100101101", menuState(labels));
        shadowOf(labels).clickMenuItem(R.id.item_delete_all);
        assertEquals("100000000", menuState(labels));
    }

    @Test
    public void longPressChangesTheQuantityWithinOneToTen() {
        storeList(product(SAW, "112001", 1, false, false));
        LabelsListActivity labels = Robolectric.buildActivity(LabelsListActivity.class).setup().get();
        // Each pair is the typed text and the quantity shown after OK: 3 is taken, while an empty
        // entry and 0 both leave the earlier 3.
        for (String[] typed : new String[][]{{"3", "3"}, {"", "3"}, {"0", "3"}}) {
            row(labels, 0).performLongClick();
            answer(latestDialog(), typed[0]);
            assertEquals(typed[1], ((TextView) row(labels, 0).findViewById(R.id.print_quantity)).getText().toString());
        }
        row(labels, 0).performLongClick();
        EditText input = (EditText) shadowOf(latestDialog()).getView();
        // The input refuses a second digit here: 1 then 1 would make 11 and 0 then 0 would make
        // 00, and both stay one character.
        for (String key : new String[]{"1", "0"}) {
            input.setText(key);
            input.append(key);
            assertEquals(key, input.getText().toString());
        }
        // Confirming with 0 still in the box keeps the stored quantity at 3.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(3.0, Helper.getPrintingList(app).get(0).getQuantity(), 0);
    }

    @Test
    public void selectionAndDeleteMenuItemsLeaveTheRightList() {
        // A is new and unselected, B new and selected, C printed and selected; select new picks A
        // and B and drops C, and inverse then leaves only C.
        storeList(product("A", "112001", 1, false, false), product("B", "121001", 1, true, false),
                product("C", "112002", 1, true, true));
        LabelsListActivity labels = Robolectric.buildActivity(LabelsListActivity.class).setup().get();
        shadowOf(labels).clickMenuItem(R.id.item_select_new);
        assertEquals(List.of("112001", "121001"), stored(true));
        shadowOf(labels).clickMenuItem(R.id.item_inverse_select);
        assertEquals(List.of("112002"), stored(true));
        shadowOf(labels).clickMenuItem(R.id.item_select_all);
        assertEquals(3, stored(true).size());
        shadowOf(labels).clickMenuItem(R.id.item_deselect_all);
        assertTrue(stored(true).isEmpty());

        // Row 0 of the not-printed holder is A, so delete selected removes only A; delete printed
        // then removes C, and delete all clears B.
        row(labels, 0).performClick();
        shadowOf(labels).clickMenuItem(R.id.item_delete_selected);
        assertEquals(List.of("121001", "112002"), stored(false));
        assertEquals(List.of("B"), rows(labels, R.id.list_not_printed));
        shadowOf(labels).clickMenuItem(R.id.item_delete_printed);
        assertEquals(List.of("121001"), stored(false));
        assertTrue(rows(labels, R.id.list_already_printed).isEmpty());
        shadowOf(labels).clickMenuItem(R.id.item_delete_all);
        assertTrue(stored(false).isEmpty());
        assertTrue(rows(labels, R.id.list_not_printed).isEmpty());
    }

    // ---- print ----

    @Test
    public void printSendsTheSelectedLabelsAndMarksThemPrinted() {
        // Only the two selected entries print, and the label count is their quantities summed, 2 +
        // 1 = 3; Jigsaw's 4 is left out because it is not selected.
        storeList(product(SAW, "112001", 2, true, false), product(HAMMER, "121001", 1, true, false),
                product("Jigsaw", "112002", 4, false, false));
        ActivityController<LabelsListActivity> list = Robolectric.buildActivity(LabelsListActivity.class).setup();
        shadowOf(list.get()).clickMenuItem(R.id.item_print_label);
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The list is paused and stopped here so that resuming it at the end shows what the print
        // screen changed in storage.
        list.pause().stop();
        PrintSettingsActivity print = Robolectric.buildActivity(PrintSettingsActivity.class, intent).setup().get();
        assertEquals(print.getString(R.string.printing_txt) + " 3 " + print.getString(R.string.labels_plural),
                ((TextView) print.findViewById(R.id.tv_number_of_labels)).getText().toString());

        print.findViewById(R.id.btn_technical).performClick();
        print.findViewById(R.id.btn_a4).performClick();
        print.findViewById(R.id.tv_date_selector).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month index 1 shows as 02 in the day/month/year
        // text.
        picker.updateDate(2027, 1, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05/02/2027", ((TextView) print.findViewById(R.id.tv_date_selector)).getText().toString());

        ShadowAlertDialog.reset();
        // The wait ends on the result dialog; the recorded job carries the chosen type, format and
        // date, the signed-in user's id, shop and printer, and only the selected codes with their
        // quantities, in list order.
        print.findViewById(R.id.btn_print).performClick();
        waitFor(() -> latestDialog() != null && !(latestDialog() instanceof ProgressDialog));
        assertEquals(1, server.printJobs().size());
        JsonObject job = server.printJobs().get(0);
        assertEquals("technical A4 05/02/2027 " + Helper.getUserData(app).getUid() + " sofia-mall PRN-SOFIA-01 "
                        + "[{\"productCode\":\"112001\",\"quantity\":2.0},{\"productCode\":\"121001\",\"quantity\":1.0}]",
                job.get("labelType").getAsString() + " " + job.get("formatType").getAsString() + " "
                        + job.get("targetDate").getAsString() + " " + job.get("userId").getAsString() + " "
                        + job.get("shopid").getAsString() + " " + job.get("printerId").getAsString() + " "
                        + job.get("products"));

        // Confirming the result dialog closes the print screen, marks both sent entries printed
        // and clears their selection in storage.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(print.isFinishing());
        assertEquals(List.of("112001", "121001"), printedCodes());
        assertTrue(stored(true).isEmpty());
        // Resuming the list moves the sent labels to the already-printed holder and leaves Jigsaw
        // among the new ones.
        list.start().resume();
        assertEquals(List.of(SAW, HAMMER), rows(list.get(), R.id.list_already_printed));
        assertEquals(List.of("Jigsaw"), rows(list.get(), R.id.list_not_printed));
    }

    /**
     * Codes of stored entries whose printed flag is set, in stored order.
     */
    private List<String> printedCodes() {
        List<String> codes = new ArrayList<>();
        for (ProductData p : Helper.getPrintingList(app)) if (p.isPrinted()) codes.add(p.getProductCode());
        return codes;
    }

    @Test
    public void printErrorBodyShowsItsMessageAndTypeAndMarksNothing() {
        // The server cannot match this code, so the print request comes back with an error body.
        storeList(product("Ghost", "999999", 1, true, false));
        // Built without an intent, the screen still sends the selected label it finds in storage,
        // as the error message for 999999 shows.
        PrintSettingsActivity print = Robolectric.buildActivity(PrintSettingsActivity.class).setup().get();
        print.findViewById(R.id.btn_technical).performClick();
        print.findViewById(R.id.btn_yellow_small).performClick(); // clears the technical size again
        print.findViewById(R.id.btn_print).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast joins the error body's message and its type with a line break; no job is
        // recorded and the label stays unprinted.
        assertEquals("Product with code '999999' not found!\nUnknownIdentifierError", ShadowToast.getTextOfLatestToast());
        assertTrue(server.printJobs().isEmpty());
        assertFalse(Helper.getPrintingList(app).get(0).isPrinted());
    }
}
