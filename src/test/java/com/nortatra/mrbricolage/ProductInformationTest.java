/*
 * Robolectric tests for the product screen: what it shows, how it caches products, the print menu
 * and choosing variants. openMain signs in and starts the main screen, which fills
 * Helper.cachedProducts. It then wraps that map in CountingCache, so every product the screen
 * caches adds to the shared puts counter. open resets the counter and waits for the expected
 * number of puts, so assertions run only after the screen has drawn its answers. views walks the
 * view tree, and texts, textView and dots are built on it; ProductSectionsTest reuses these
 * helpers.
 */
package com.nortatra.mrbricolage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.nortatra.mrbricolage.data.ProductData;
import com.nortatra.mrbricolage.helpers.Helper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ProductInformationTest extends ServerTest {

    /** Products put into Helper.cachedProducts since the last open(). */
    static final AtomicInteger puts = new AtomicInteger();

    /** The product cache with its puts counted (a named class: Gson writes anonymous ones as null). */
    static class CountingCache extends HashMap<String, ProductData> {
        /**
         * Starting from the loaded map keeps the products the main screen read, so cached entries
         * stay visible through the wrapper.
         */
        CountingCache(HashMap<String, ProductData> loaded) {
            super(loaded);
        }

        @Override
        public ProductData put(String code, ProductData product) {
            // Counted before delegating, so replacing a product already under the same code counts
            // as a put too.
            puts.incrementAndGet();
            return super.put(code, product);
        }
    }

    /** Signed in, then the main screen, which loads the (empty) product cache. */
    @Before
    public void signInAndOpenMain() {
        openMain(this);
    }

    static void openMain(ServerTest test) {
        test.signIn();
        // The wrap must come after this setup, because starting the main screen assigns
        // Helper.cachedProducts anew; that is why the cache test wraps again after restarting it.
        Robolectric.buildActivity(MainActivity.class).setup();
        Helper.cachedProducts = new CountingCache(Helper.cachedProducts);
        // Drops the intents the main screen started, so getNextStartedActivity later sees only
        // what the screen under test starts.
        shadowOf(test.app).clearNextStartedActivities();
    }

    static Intent product(String code) {
        return new Intent().putExtra("productCode", code);
    }

    /** Opens the product screen and waits until the first answer and the refresh that its drawing starts are both cached and drawn. */
    static ProductInformationActivity open(Intent intent) {
        puts.set(0);
        // Robolectric's setup runs create, start and resume, so the screen has asked for its
        // product by the time the wait begins.
        ProductInformationActivity activity = Robolectric.buildActivity(ProductInformationActivity.class, intent).setup().get();
        waitFor(() -> puts.get() == 2);
        return activity;
    }

    /**
     * Depth-first and root before children, so the list follows layout order; index comparisons on
     * texts rely on this.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView t : views(root, TextView.class)) texts.add(t.getText().toString());
        return texts;
    }

    static TextView textView(View root, String text) {
        // Returns the first match in tree order; the error lists every text on screen so a failure
        // shows what was drawn instead.
        for (TextView t : views(root, TextView.class)) if (t.getText().toString().equals(text)) return t;
        throw new AssertionError("no view shows " + text + " in " + texts(root));
    }

    /** The dots panel, which follows the gallery. */
    static LinearLayout dots(android.app.Activity activity) {
        ViewPager pager = views(content(activity), ViewPager.class).get(0);
        ViewGroup parent = (ViewGroup) pager.getParent();
        // Takes the first ViewPager and returns the child just after it in the same parent.
        return (LinearLayout) parent.getChildAt(parent.indexOfChild(pager) + 1);
    }

    static View content(android.app.Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void showsTheProductCachesItAndAddsItToThePrintingList() {
        ProductInformationActivity activity = open(product("112001"));
        List<String> texts = texts(content(activity));
        // containsAll ignores order and extra texts; the message is the full list for a failing
        // run.
        assertTrue(texts.toString(), texts.containsAll(List.of("Circular saw 1200W",
                activity.getString(R.string.product_id_txt) + " 112001", activity.getString(R.string.product_ean_txt) + " 3800001120014",
                "A", "Circular saw with 190 mm blade", "159.00 лв.\n81.30 €", "10 " + activity.getString(R.string.in_stock_txt))));
        CharSequence strike = textView(content(activity), "189.00 лв.\n96.63 €").getText();
        // Exactly one strikethrough span lies over the old price text.
        assertEquals(1, ((Spanned) strike).getSpans(0, strike.length(), StrikethroughSpan.class).length);
        ViewPager gallery = views(content(activity), ViewPager.class).get(0);
        // Two adapter pages, two pager children and one dot per page.
        assertEquals(2, gallery.getAdapter().getCount());
        assertEquals(2, gallery.getChildCount());
        assertEquals(2, dots(activity).getChildCount());

        // The cache is stored: after the main screen loads it again, a second opening draws from it before any answer.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Helper.cachedProducts.containsKey("112001"));
        // The restarted main screen replaced the counting map, so it is wrapped again.
        Helper.cachedProducts = new CountingCache(Helper.cachedProducts);
        puts.set(0);
        // Built without open(), whose two-put wait would hide whether the name was drawn from the
        // cache; here the name is checked straight after setup, and then a single put is awaited.
        ProductInformationActivity again = Robolectric.buildActivity(ProductInformationActivity.class, product("112001")).setup().get();
        assertTrue(texts(content(again)).contains("Circular saw 1200W"));
        waitFor(() -> puts.get() == 1);

        assertNotNull(((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.printer_icon));
        shadowOf(activity).clickMenuItem(R.id.printer_icon);
        // The toast quotes the name with double quotes, while the dialog for a repeat uses single
        // quotes; each assertion pins its form exactly.
        assertEquals(activity.getString(R.string.item_word_txt) + " \"Circular saw 1200W\" " + activity.getString(R.string.added_to_queue_msg),
                ShadowToast.getTextOfLatestToast());
        assertEquals("112001", Helper.getPrintingList(app).get(0).getProductCode());
        shadowOf(activity).clickMenuItem(R.id.printer_icon);
        assertEquals(activity.getString(R.string.item_word_txt) + " 'Circular saw 1200W' " + activity.getString(R.string.error_already_added_to_print),
                ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView()).getText().toString());
        // The second tap left the printing list with one entry.
        assertEquals(1, Helper.getPrintingList(app).size());
    }

    @Test
    public void withoutStrikePriceOrStockShowsOnePriceAndOutOfStock() {
        ProductInformationActivity activity = open(product("112002"));
        List<String> texts = texts(content(activity));
        assertTrue(texts.toString(), texts.containsAll(List.of("79.99 лв.\n40.90 €", activity.getString(R.string.out_of_stock_msg))));
        // No text may end with the in-stock word, whatever number precedes it.
        assertFalse(texts.toString(), texts.stream().anyMatch(t -> t.endsWith(activity.getString(R.string.in_stock_txt))));
        assertEquals(0, dots(activity).getChildCount());
        // The store availability row is inert.
        ((View) textView(content(activity), activity.getString(R.string.store_availability)).getParent()).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void choosingAnotherColourOrSizeOpensThatVariant() {
        ProductInformationActivity white = open(product("211110"));
        List<Spinner> spinners = views(content(white), Spinner.class);
        assertEquals("White", spinners.get(0).getSelectedItem());
        assertEquals("2.5 L, 24.90 лв.", spinners.get(1).getSelectedItem());
        // The variant chosen on opening is already selected, and that selection starts nothing.
        assertNull(shadowOf(white).getNextStartedActivity());

        spinners.get(0).setSelection(1);
        // Choosing another colour finishes this screen; the started intent is read only after
        // that.
        waitFor(white::isFinishing);
        Intent blue = shadowOf(white).getNextStartedActivity();
        assertEquals("211200", blue.getStringExtra("productCode"));

        ProductInformationActivity blueColour = open(blue);
        spinners = views(content(blueColour), Spinner.class);
        // For the new colour the size spinner shows the select-size prompt, so no size is
        // preselected.
        assertEquals(blueColour.getString(R.string.select_size_txt), spinners.get(1).getSelectedItem());
        spinners.get(1).setSelection(2);
        waitFor(blueColour::isFinishing);
        assertEquals("211220", shadowOf(blueColour).getNextStartedActivity().getStringExtra("productCode"));
    }
}
