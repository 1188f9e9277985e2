/*
 * Shows the saved label printing list split into unprinted and printed rows, and lets the user
 * select rows, change a row's quantity and delete groups of labels. The list is kept through
 * Helper: every action reloads it, changes the entries, saves it back, rebuilds the rows with
 * fillPrintLists and calls invalidateOptionsMenu. onPrepareOptionsMenu then runs helper checks
 * that reload the saved list again, so saving must come before the menu is invalidated. Menu items
 * open printing settings or the scanner, or run the selection and delete actions.
 */
package com.nortatra.mrbricolage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.nortatra.mrbricolage.data.ProductData;
import com.nortatra.mrbricolage.helpers.Helper;
import com.nortatra.mrbricolage.helpers.InputFilterMinMax;
import com.nortatra.mrbricolage.helpers.MyEventLogger;

import java.util.ArrayList;
import java.util.Objects;

public class LabelsListActivity extends AppCompatActivity {
    /**
     * When this flag is true on resume, the rows are rebuilt and the menu is re-evaluated, then
     * the flag is cleared so later resumes skip the rebuild.
     */
    public static boolean isRefreshed = false;
    private ArrayList<ProductData> printingList;
    private TextView alreadyPrintedLabel, notPrintedLabel;
    /**
     * Counters raised by fillPrintLists for each printed (old) or unprinted (new) row and reported
     * in the open event.
     */
    private int newLabelsCount, oldLabelsCount;


    private MyEventLogger eventLogger;
    /**
     * Distinct codes passed to deleteItems to choose which entries survive.
     */
    private final int DELETE_SELECTED = 111;
    private final int DELETE_PRINTED = 222;
    private final int DELETE_ALL = 333;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String lang = Helper.getLocale(this);
        Helper.setLocale(this, lang);
        setContentView(R.layout.activity_labels_list);
        Helper.setActionBarTitle(this, getSupportActionBar(), getString(R.string.labels_title));
        Helper.setOverflowButtonColor(this, getColor(R.color.my_black));


        // Tints the back arrow black; requireNonNull throws if the activity has no support action
        // bar.
        Drawable arrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        if (arrow != null) {

            arrow.setColorFilter(getColor(R.color.my_black), PorterDuff.Mode.SRC_ATOP);
            ActionBar supportActionBar = getSupportActionBar();
            Objects.requireNonNull(supportActionBar);
            supportActionBar.setHomeAsUpIndicator(arrow);
        }


        notPrintedLabel = findViewById(R.id.tv_not_printed);
        alreadyPrintedLabel = findViewById(R.id.tv_already_printed);


        // Rows are filled before the event is logged, so the logged counts include this first
        // fill.
        printingList = new ArrayList<>(Helper.getPrintingList(this));
        fillPrintLists();

        eventLogger = new MyEventLogger(this);
        eventLogger.logFirebaseEvent("openLabelsList", "totalLabelsCount", String.valueOf(printingList.size()),
                "newLabelsCount", String.valueOf(newLabelsCount), "oldLabelsCount", String.valueOf(oldLabelsCount));
    }


    /**
     * Rebuilds both row containers from the saved list; each row goes to the printed or unprinted
     * container by isPrinted and is followed by a separator.
     */
    private void fillPrintLists() {


        LinearLayout notPrintedLabelsHolder = findViewById(R.id.list_not_printed);
        LinearLayout printedLabelsHolder = findViewById(R.id.list_already_printed);
        // Clearing both holders first keeps repeated calls from stacking duplicate rows.
        notPrintedLabelsHolder.removeAllViews();
        printedLabelsHolder.removeAllViews();
        printingList = Helper.getPrintingList(this);
        for (int i = 0; i < printingList.size(); i++) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            ConstraintLayout productItem = (ConstraintLayout) inflater.inflate(R.layout.print_item_layout, null);
            // Selected rows are shown green and unselected ones white, the same colours the click
            // handler toggles.
            if (printingList.get(i).isSelected()) {
                productItem.setBackgroundColor(getColor(R.color.brico_green));
            } else {
                productItem.setBackgroundColor(getColor(R.color.my_white));
            }

            ImageView productImageView = productItem.findViewById(R.id.print_productImage_listView);
            // Prefers the main image URL, then the URL of the first product image when the list,
            // that entry and its URL are all non-null; otherwise productImageURI stays empty.
            String productImageURI = "";
            if (printingList.get(i).getMainImageURL() != null) {
                productImageURI = printingList.get(i).getMainImageURL();
            } else if (printingList.get(i).getProductImages() != null && !printingList.get(i).getProductImages().isEmpty() && printingList.get(i).getProductImages().get(0) != null && printingList.get(i).getProductImages().get(0).getUrl() != null) {
                productImageURI = printingList.get(i).getProductImages().get(0).getUrl();
            }

            // The image path is appended to the current website, and Glide shows the placeholder
            // until the image loads.
            String url = Helper.getCurrentWebsite(this) + productImageURI;
            Glide
                    .with(this)
                    .load(url)
                    .placeholder(R.drawable.image_placeholder)
                    .into(productImageView);

            TextView productName = productItem.findViewById(R.id.print_productName_listView);
            productName.setText(printingList.get(i).getProductName());
            Helper.setCustomFontBold(productName, this);
            TextView productQty = productItem.findViewById(R.id.print_quantity);
            // Quantity is stored as a Double but shown as a whole number, so 3.0 is shown as 3.
            productQty.setText(String.valueOf(printingList.get(i).getQuantity().intValue()));

            if (printingList.get(i).isPrinted()) {
                printedLabelsHolder.addView(productItem);
                printedLabelsHolder.addView(Helper.getSeparator(this));
                oldLabelsCount++;
            } else {
                notPrintedLabelsHolder.addView(productItem);
                notPrintedLabelsHolder.addView(Helper.getSeparator(this));
                newLabelsCount++;
            }
            // finalI is a position in printingList; every action that removes or reorders entries
            // calls fillPrintLists, so the listeners are rebuilt with matching positions.
            int finalI = i;
            productItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // select or deselect product
                    printingList.get(finalI).setSelected(!printingList.get(finalI).isSelected());

                    // Saving before invalidateOptionsMenu lets the menu checks, which reload from
                    // storage, see the new selection.
                    Helper.savePrintingList(LabelsListActivity.this, printingList);
                    if (printingList.get(finalI).isSelected()) {
                        productItem.setBackgroundColor(getColor(R.color.brico_green));
                    } else {
                        productItem.setBackgroundColor(getColor(R.color.my_white));
                    }
                    invalidateOptionsMenu();
                }
            });
            productItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showQuantityChangeDialog(finalI);
                    // Returning true consumes the long press, so the click listener does not also
                    // run on release and toggle the row's selection.
                    return true;
                }
            });
        }
    }

    /**
     * Asks for a new quantity for the entry at index; the prompt shows the current value, e.g.
     * quantity 4.0 appears as 4 between the prompt and the closing text.
     */
    private void showQuantityChangeDialog(int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only the two buttons close the dialog.
        builder.setCancelable(false);
        TextView title = new TextView(this);
        String currentValue = String.valueOf(printingList.get(index).getQuantity().intValue());
        final String popupMessage = getString(R.string.change_print_quantity_txt) + "\n\n" + currentValue + "\n\n" + getString(R.string.to_txt);
        title.setText(popupMessage);
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(getColor(R.color.brico_green));
        builder.setCustomTitle(title);

        final EditText input = new EditText(this);
        input.setTextColor(getColor(R.color.brico_green));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Input accepts digits only and is filtered by InputFilterMinMax with bounds 1 and 10.
        input.setFilters(new InputFilter[]{new InputFilterMinMax(1, 10)});

        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String quantityText = input.getText().toString().trim();
                // An empty field or "0" closes the dialog without saving; any other text is
                // parsed, so "7" becomes 7.0, then saved and the rows are rebuilt.
                boolean emptyOrZero = quantityText.isEmpty() || quantityText.equals("0");
                if (emptyOrZero) {
                    dialog.cancel();
                } else {
                    printingList.get(index).setQuantity(Double.valueOf(quantityText));
                    Helper.savePrintingList(LabelsListActivity.this, printingList);
                    fillPrintLists();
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
     * Sets every entry's selection to the given value, so true selects all and false clears all.
     */
    private void selectAllLabels(boolean selection) {
        printingList = Helper.getPrintingList(this);
        for (int i = 0; i < printingList.size(); i++) {
            if (selection) {
                printingList.get(i).setSelected(true);
            } else {
                printingList.get(i).setSelected(false);
            }
        }
        Helper.savePrintingList(this, printingList);
        fillPrintLists();
        invalidateOptionsMenu();
    }


    /**
     * Flips each entry's selection; with A selected and B not, A ends unselected and B selected.
     */
    private void inverseSelection() {
        printingList = Helper.getPrintingList(this);
        for (int i = 0; i < printingList.size(); i++) {
            printingList.get(i).setSelected(!printingList.get(i).isSelected());
        }
        Helper.savePrintingList(this, printingList);
        fillPrintLists();
        invalidateOptionsMenu();
    }

    /**
     * Builds the list to keep and saves it in place of the old one. DELETE_SELECTED keeps
     * unselected entries and DELETE_PRINTED keeps unprinted ones. With A (selected, printed), B
     * (unselected, printed) and C (unselected, new), deleting selected keeps B and C, and deleting
     * printed keeps C.
     */
    private void deleteItems(int type) {
        printingList = Helper.getPrintingList(this);
        ArrayList<ProductData> newPrintingList = new ArrayList<>();
        for (ProductData p : printingList) {
            if (type == DELETE_SELECTED && !p.isSelected()) {
                newPrintingList.add(p);
            }
            if (type == DELETE_PRINTED && !p.isPrinted()) {
                newPrintingList.add(p);
            }
            // For DELETE_ALL nothing is added, so an empty list is saved.
            if (type == DELETE_ALL) {
                printingList.clear();
                break;
            }
        }
        Helper.savePrintingList(this, newPrintingList);
        fillPrintLists();
        invalidateOptionsMenu();
    }

    /**
     * True when at least one saved entry is printed; false for an empty list.
     */
    private boolean isPrintedListPopulated() {
        printingList = Helper.getPrintingList(this);
        boolean result = false;
        for (int i = 0; i < printingList.size(); i++) {
            if (printingList.get(i).isPrinted()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True when at least one saved entry is unprinted; false for an empty list.
     */
    private boolean isNewListPopulated() {
        printingList = Helper.getPrintingList(this);
        boolean result = false;
        for (int i = 0; i < printingList.size(); i++) {
            if (!printingList.get(i).isPrinted()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True when at least one saved entry is selected; stops at the first one.
     */
    private boolean isAnyLabelSelected() {
        printingList = Helper.getPrintingList(this);
        boolean result = false;
        for (int i = 0; i < printingList.size(); i++) {
            if (printingList.get(i).isSelected()) {
                result = true;
                break;
            }
        }
        return result;
    }

    // true when at least one label is not selected
    private boolean isAnyLabelUnselected() {
        printingList = Helper.getPrintingList(this);
        boolean result = false;
        for (int i = 0; i < printingList.size(); i++) {
            if (!printingList.get(i).isSelected()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True only when every unprinted entry is selected and no printed entry is selected, so the
     * selection already equals what selectAllNew would set. It stops at the first violation, and
     * an empty list gives true. Example: new selected and printed unselected gives true; a
     * selected printed entry makes it false.
     */
    private boolean isAllNewSelected() {
        boolean result = true;

        printingList = Helper.getPrintingList(this);
        boolean foundOneUnselectedNew = false;
        boolean foundOneSelectedPrinted = false;
        for (ProductData p : printingList) {
            if (!p.isPrinted() && !p.isSelected()) {
                foundOneUnselectedNew = true;
                break;
            }
            if (p.isPrinted() && p.isSelected()) {
                foundOneSelectedPrinted = true;
                break;
            }
        }
        if (foundOneUnselectedNew || foundOneSelectedPrinted) {
            result = false;
        }
        return result;
    }

    /**
     * Selects unprinted entries and deselects printed ones, so afterwards isAllNewSelected returns
     * true.
     */
    private void selectAllNew(){
        printingList = Helper.getPrintingList(this);
        for(int i = 0; i < printingList.size(); i++){
            if(printingList.get(i).isPrinted()){
                printingList.get(i).setSelected(false);
            } else{
                printingList.get(i).setSelected(true);
            }
        }
        Helper.savePrintingList(this, printingList);
        fillPrintLists();
        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isRefreshed) {
            fillPrintLists();
            invalidateOptionsMenu();
            isRefreshed = false;
        }
    }

    /**
     * Items are addressed by position in the inflated menu, so reordering labels_main_menu changes
     * which item each index controls. Each helper call reloads printingList from storage.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (isAnyLabelSelected()) {
            menu.getItem(1).setEnabled(true);
            // The icon alpha is lowered to 135 when the item is disabled and restored to 255 here.
            menu.getItem(1).getIcon().setAlpha(255);
            menu.getItem(4).setEnabled(true);
            menu.getItem(7).setEnabled(true);
        } else {
            menu.getItem(1).setEnabled(false);
            menu.getItem(1).getIcon().setAlpha(135);
            menu.getItem(4).setEnabled(false);
            menu.getItem(7).setEnabled(false);
        }
        if (isPrintedListPopulated()) {
            menu.getItem(6).setEnabled(true);
        } else {
            menu.getItem(6).setEnabled(false);
        }
        // isAnyLabelUnselected is true when some label is still unselected, so item 3 is enabled
        // only while there is something left to select.
        if (isAnyLabelUnselected()) {
            menu.getItem(3).setEnabled(true);
        } else {
            menu.getItem(3).setEnabled(false);
        }
        // Item 2 is disabled when the selection already equals the new labels or there are no new
        // labels.
        if (isAllNewSelected() || !isNewListPopulated()) {
            menu.getItem(2).setEnabled(false);
        } else {
            menu.getItem(2).setEnabled(true);
        }
        // printingList here is the list last reloaded by the checks above; when it is empty, items
        // 1 to 8 are disabled and item 0 keeps its state.
        if (printingList.isEmpty()) {
            menu.getItem(1).setEnabled(false);
            menu.getItem(2).setEnabled(false);
            menu.getItem(3).setEnabled(false);
            menu.getItem(4).setEnabled(false);
            menu.getItem(5).setEnabled(false);
            menu.getItem(6).setEnabled(false);
            menu.getItem(7).setEnabled(false);
            menu.getItem(8).setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.labels_main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action handled here returns true; other ids go to the superclass.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.item_print_label:
                Intent intent = new Intent(this, PrintSettingsActivity.class);
                startActivity(intent);
                return true;

            case R.id.item_add_material:
                Intent scannerIntent = new Intent(this, ScannerActivity.class);
                // The extra value LABEL is passed to ScannerActivity under INTENT_TYPE.
                scannerIntent.putExtra("INTENT_TYPE", "LABEL");
                startActivity(scannerIntent);
                return true;

            case R.id.item_select_all:
                selectAllLabels(true);
                return true;

            case R.id.item_deselect_all:
                selectAllLabels(false);
                return true;

            case R.id.item_select_new:
                selectAllNew();
                return true;

            case R.id.item_delete_all:
                deleteItems(DELETE_ALL);
                return true;

            case R.id.item_delete_selected:
                deleteItems(DELETE_SELECTED);
                return true;

            case R.id.item_delete_printed:
                deleteItems(DELETE_PRINTED);
                return true;

            case R.id.item_inverse_select:
                inverseSelection();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
