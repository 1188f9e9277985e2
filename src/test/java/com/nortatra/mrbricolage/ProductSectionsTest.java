/*
 * Robolectric tests for the sections the product screen opens: description, classifications, store
 * availability, store details, reviews, shipping and the review form. Robolectric only records
 * started activities, so section and the tests build each next activity from the intent the
 * previous one recorded. Store lists fill after setup returns, and stores waits for a known store
 * name before anything reads them. Other tests check the ProductData parcel a row hands on,
 * dismissal of the loading dialog on destroy, the location permission flow, and posting reviews
 * against the test server, including failure and refusal.
 */
package com.nortatra.mrbricolage;

import static com.nortatra.mrbricolage.ProductInformationTest.content;
import static com.nortatra.mrbricolage.ProductInformationTest.open;
import static com.nortatra.mrbricolage.ProductInformationTest.product;
import static com.nortatra.mrbricolage.ProductInformationTest.textView;
import static com.nortatra.mrbricolage.ProductInformationTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.nortatra.mrbricolage.data.ProductData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

public class ProductSectionsTest extends ServerTest {

    @Before
    public void signInAndOpenMain() {
        ProductInformationTest.openMain(this);
    }

    /** Taps the row with the given title on the product screen and starts the section it opens. */
    static ProductDetailedInformation section(Activity productScreen, int title) {
        ((View) textView(content(productScreen), productScreen.getString(title)).getParent()).performClick();
        // The tapped row only records its intent; the section is built from that intent here.
        return Robolectric.buildActivity(ProductDetailedInformation.class, shadowOf(productScreen).getNextStartedActivity()).setup().get();
    }

    /** The store availability of the claw hammer (Varna East comes before Sofia Mall in the seed), once listed. */
    static ProductDetailedInformation hammerStores() {
        return stores(open(product("121001")));
    }

    static ProductDetailedInformation stores(Activity productScreen) {
        ProductDetailedInformation stores = section(productScreen, R.string.store_availability);
        // The store list is not drawn when setup returns, so this waits until a store name
        // appears.
        waitFor(() -> texts(content(stores)).contains("Sofia Mall"));
        return stores;
    }

    @Test
    public void rowsShowDescriptionSpecsAndTheStoresNearTheDefaultPointNearestFirst() {
        ProductInformationActivity hammer = open(product("121001"));
        assertTrue(texts(content(section(hammer, R.string.product_description_txt))).contains("Forged steel head, shock absorbing handle."));
        // The spec text includes its trailing newline, so the match must include it too.
        assertTrue(texts(content(section(hammer, R.string.product_classifications_txt))).containsAll(List.of("Hand tools", "Head weight: 500 g\n")));

        ProductDetailedInformation stores = stores(hammer);
        List<String> texts = texts(content(stores));
        String available = stores.getString(R.string.available_txt);
        // Texts of one store row in layout order: name, count with the available word, address
        // with its trailing space, then town.
        assertEquals(List.of("Sofia Mall", "4 " + available, "101 Tsarigradsko Shose Blvd ", "Sofia"),
                texts((View) textView(content(stores), "Sofia Mall").getParent()));
        // The seed has Varna East first, so this order shows the list is sorted by distance from
        // the default point.
        assertTrue(texts.toString(), texts.indexOf("Sofia Mall") < texts.indexOf("Varna East"));
        assertTrue(texts.contains("15 " + available));
        // A seeded store away from the default point is not listed.
        assertFalse(texts.contains("Plovdiv Center"));
        // Opening the stores asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(stores).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void theProductThatARowHandsOnKeepsStrikePriceEanAndStatusThroughAParcel() {
        ProductInformationActivity saw = open(product("112001"));
        ((View) textView(content(saw), saw.getString(R.string.product_description_txt)).getParent()).performClick();
        // Round-trips the recorded intent through a Parcel, so ProductData's own write and read
        // must keep these fields.
        Parcel parcel = Parcel.obtain();
        shadowOf(saw).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader, unparcelling the extras could not find ProductData.
        received.setExtrasClassLoader(ProductData.class.getClassLoader());
        ProductData sent = received.getParcelableExtra("productData");
        // The fields are joined with bars so one assertion shows all four on failure.
        assertEquals("189.00 лв.\n96.63 €|3800001120014|A|Circular saw 1200W",
                sent.getProductStrikePrice() + "|" + sent.getSapEAN() + "|" + sent.getProductStatusLetter() + "|" + sent.getProductName());
    }

    @Test
    public void leavingTheStoresWhileTheyLoadClosesTheirProgressDialog() throws IOException {
        // With silentServer's socket open for the try block, the stores are started directly
        // through screenToShow.
        try (ServerSocket silent = silentServer()) {
            ActivityController<ProductDetailedInformation> stores = Robolectric.buildActivity(ProductDetailedInformation.class,
                    product("121001").putExtra("screenToShow", "store_stock")).setup();
            // The latest dialog right after setup is the loading one.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // Destroying the screen while loading must dismiss the dialog it showed.
            stores.pause().stop().destroy();
            assertFalse(loading.isShowing());
        }
    }

    @Test
    public void onceLocationIsGrantedItAsksNoMoreAndTheDefaultPointStands() {
        ProductDetailedInformation stores = hammerStores();
        // Robolectric does not deliver the result itself, so the grant is recorded and
        // onRequestPermissionsResult is called by hand.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Object asked = shadowOf(stores).getLastRequestedPermission();
        stores.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> true);
        // assertSame means no new permission request was recorded after the grant.
        assertSame(asked, shadowOf(stores).getLastRequestedPermission());
        // With no new point applied, the default point's list stays on screen.
        assertTrue(texts(content(stores)).contains("Sofia Mall"));
    }

    @Test
    public void storeRowsOpenTheStoreDetails() {
        ProductDetailedInformation stores = hammerStores();
        ((View) textView(content(stores), "Sofia Mall").getParent()).performClick();
        StoreDetailedInformationActivity sofia = Robolectric.buildActivity(StoreDetailedInformationActivity.class,
                shadowOf(stores).getNextStartedActivity()).setup().get();
        assertEquals("Sofia Mall", ((TextView) sofia.findViewById(R.id.tv_storename)).getText().toString());
        assertEquals("101 Tsarigradsko Shose Blvd ", ((TextView) sofia.findViewById(R.id.tv_storeAddress)).getText().toString());
        assertEquals("Sofia", ((TextView) sofia.findViewById(R.id.tv_storeTown)).getText().toString());
        assertEquals("+359 2 400 0101", ((TextView) sofia.findViewById(R.id.tv_storePhone)).getText().toString());
        LinearLayout hours = sofia.findViewById(R.id.opening_hours_holder);
        // Days sit at even positions: 0 is Mon and 12 is Sun, with 14 children in all.
        assertEquals(14, hours.getChildCount());
        assertEquals(List.of("Mon", "08:00 - 21:00"), texts(hours.getChildAt(0)));
        assertEquals(List.of("Sun", "09:00 - 19:00"), texts(hours.getChildAt(12)));

        // Varna East has no phone: its row is hidden.
        ((View) textView(content(stores), "Varna East").getParent()).performClick();
        StoreDetailedInformationActivity varna = Robolectric.buildActivity(StoreDetailedInformationActivity.class,
                shadowOf(stores).getNextStartedActivity()).setup().get();
        // The phone row is hidden rather than left empty.
        assertEquals(View.GONE, varna.findViewById(R.id.tv_storePhone).getVisibility());
    }

    /**
     * Opens a section directly through screenToShow for the circular saw, without passing through
     * the product screen.
     */
    static ProductDetailedInformation startSection(String screen) {
        return Robolectric.buildActivity(ProductDetailedInformation.class,
                product("112001").putExtra("screenToShow", screen)).setup().get();
    }

    @Test
    public void reviewsListAuthorAndDateAndAddOpensTheReviewFormAndShippingShowsItsText() {
        ProductDetailedInformation reviews = startSection("reviews");
        waitFor(() -> texts(content(reviews)).contains("Cuts straight"));
        List<String> texts = texts(content(reviews));
        // A review without an author shows the anonymous word, with the date in parentheses as for
        // a named one.
        assertTrue(texts.toString(), texts.containsAll(List.of("Very accurate with the laser guide.", "Georgi (12/03/2024)",
                "Loud", reviews.getString(R.string.anonymous_txt) + " (02/04/2024)")));
        assertNotNull(((Toolbar) reviews.findViewById(R.id.action_bar)).getMenu().findItem(R.id.custom_menu_add));
        shadowOf(reviews).clickMenuItem(R.id.custom_menu_add);
        Intent form = shadowOf(reviews).getNextStartedActivity();
        assertEquals(AddNewReviewActivity.class.getName(), form.getComponent().getClassName());
        // The review form is started with the same product code.
        assertEquals("112001", form.getStringExtra("productCode"));

        assertTrue(texts(content(startSection("shipping"))).contains("Test Shipping"));
    }

    static AddNewReviewActivity reviewForm(String code) {
        return Robolectric.buildActivity(AddNewReviewActivity.class, product(code)).setup().get();
    }

    @Test
    public void aFilledReviewIsPostedThenSentForApprovalAndTheFormCloses() {
        AddNewReviewActivity form = reviewForm("112001");
        // The name field comes filled in from the signed-in user.
        assertEquals("Ivan Petrov", ((EditText) form.findViewById(R.id.review_name_edittext)).getText().toString());
        ((RatingBar) form.findViewById(R.id.review_ratingbar)).setRating(4);
        ((EditText) form.findViewById(R.id.review_description_edittext)).setText("Good saw");
        shadowOf(form).clickMenuItem(R.id.custom_menu_save);
        // Without a title, saving shows an error and posts nothing: the server still has only its
        // two seeded reviews.
        assertEquals(form.getString(R.string.error_provide_all_information), ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.reviews("112001").size());

        ((EditText) form.findViewById(R.id.review_title_edittext)).setText("Sharp");
        shadowOf(form).clickMenuItem(R.id.custom_menu_save);
        // A successful save finishes the form.
        waitFor(form::isFinishing);
        assertEquals(form.getString(R.string.review_sent_for_approval), ShadowToast.getTextOfLatestToast());
        // Index 2 is the newly appended review after the two seeded ones.
        JsonObject review = server.reviews("112001").get(2);
        // The rating of 4 set on the RatingBar reaches the server as 4.0.
        assertEquals("Sharp|Good saw|Ivan Petrov|4.0", review.get("headline").getAsString() + "|" + review.get("comment").getAsString()
                + "|" + review.get("alias").getAsString() + "|" + review.get("rating").getAsDouble());
    }

    @Test
    public void aReviewThatTheServerNeverAnswersEndsInAnError() throws IOException {
        AddNewReviewActivity form = reviewForm("112001");
        // The form is filled and saved while silentServer's socket is held open; the outcome must
        // be an error toast with the form still open.
        try (ServerSocket silent = silentServer()) {
            ((EditText) form.findViewById(R.id.review_title_edittext)).setText("Sharp");
            ((EditText) form.findViewById(R.id.review_description_edittext)).setText("Good saw");
            shadowOf(form).clickMenuItem(R.id.custom_menu_save);
            waitFor(() -> form.getString(R.string.simple_error).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(form.isFinishing());
        }
    }

    @Test
    public void aRefusedReviewKeepsTheFormOpenWithAnError() {
        // The server refuses a review for this code, so saving must show an error and keep the
        // form open.
        AddNewReviewActivity form = reviewForm("999999");
        ((EditText) form.findViewById(R.id.review_title_edittext)).setText("Sharp");
        ((EditText) form.findViewById(R.id.review_description_edittext)).setText("Good saw");
        shadowOf(form).clickMenuItem(R.id.custom_menu_save);
        waitFor(() -> form.getString(R.string.simple_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
    }
}
