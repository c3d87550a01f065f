/*
 * Tests the address book against a real shop account through the app's own screens. Before each
 * test, a fresh account with two addresses is created directly on the shop with ShopApi, the app
 * is launched and signed in through the drawer, and one local photo is put in the cart. Each test
 * taps the home screen's cart button to reach ReviewAddressActivity, goes on to
 * ManageAddressActivity and EditAddressActivity via Steps.next, and checks both the texts shown
 * and the addresses the shop returns for the same session key. After each test, Steps.settle waits
 * for the account refresh so the next test starts clean.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.workflow.pages.account.ShopApi;
import com.alnoro.freeprints.workflow.pages.account.Steps;
import com.alnoro.freeprints.workflow.pages.account.TestPhotos;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.planetart.fpes.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.alnoro.freeprints.workflow.pages.payment.CheckoutFixture.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The address book as a signed-in customer meets it on the way to checkout: photos in the cart, the cart button
 * on the home screen, the address review, and from there the address book.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
    /**
     * The address cell shows the name in one text and the rest in another; the city line reads
     * "city, county,  zip" with two spaces before the zip. Tests replace the first newline with
     * "|" to match shownAddress.
     */
    private static final String ANA = "Ana Lopez\nCalle Mayor 1\nMadrid, Madrid,  28013";
    private static final String LUIS = "Luis Lopez\nGran Via 22\nMadrid, Madrid,  28014";
    /**
     * Taken after sign-in, so onShop reads the same account the app is using.
     */
    private String session;
    private StartActivity home;

    @After
    public void settle() {
        Steps.settle();
    }

    @Before
    public void signedInWithTwoAddressesAndAPhoto() throws Exception {
        Steps.signedOut();
        // nanoTime makes every test's email new, so accounts created on the shop never collide
        // between tests or runs.
        String email = "addr" + System.nanoTime() + "@example.com";
        // Both addresses exist on the shop before the app signs in; Ana is added first and is the
        // one the review screen shows.
        String key = ShopApi.createAccount(email, "Secret123", "Ana", "Lopez");
        ShopApi.addAddress(key, "Ana", "Lopez", "Calle Mayor 1", "Madrid", "28013");
        ShopApi.addAddress(key, "Luis", "Lopez", "Gran Via 22", "Madrid", "28014");
        home = Steps.home();
        Steps.signIn(home, email, "Secret123");
        session = Account.getSessionKey();

        // A photo of the device in the cart, as the photo picker puts it there (one 4x6 print).
        PurpleRainApp.getLastInstance().ClearCartItems(PurpleRainApp.CartClearReason.Default);
        // External storage is mounted so the app's external files directory exists for the photo
        // file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Flow.context().getExternalFilesDir(null), "DCIM");
        dir.mkdirs();
        File f = new File(dir, "beach.jpg");
        Files.write(f.toPath(), TestPhotos.jpeg("beach"));
        Photo p = new Photo();
        p.from = Source.Local;
        p.id = "7001";
        p.name = f.getName();
        p.path = "file://" + f.getAbsolutePath();
        // Width and height match the 600x400 picture TestPhotos writes.
        p.width = 600;
        p.height = 400;
        Cart.getInstance().addPhoto(p.path, null, p.path, p);
    }

    /** The cart button of the home screen: a returning customer with addresses reviews the address first. */
    private ReviewAddressActivity review() {
        home.findViewById(R.id.sliding_menu_shoppingcart).performClick();
        ReviewAddressActivity review = Steps.next(home, ReviewAddressActivity.class);
        // The review screen fills in its address cell after it starts, so the test waits for it.
        Flow.waitUntil("the address shown", () -> review.findViewById(R.id.address_cell) != null);
        return review;
    }

    private static String shownAddress(ReviewAddressActivity review) {
        return String.join("|", Flow.texts(review.findViewById(R.id.address_cell)));
    }

    private static ManageAddressActivity addressBook(ReviewAddressActivity review) {
        review.findViewById(R.id.btn_change_address).performClick();
        ManageAddressActivity book = Steps.next(review, ManageAddressActivity.class);
        // The book loads its list after it opens; an empty list would make the row assertions
        // meaningless.
        Steps.waitFor("the list", () -> rows(book).size() > 0);
        return book;
    }

    /** The address rows of the book as shown (name and lines), in order. */
    private static List<String> rows(ManageAddressActivity book) {
        List<String> out = new ArrayList<>();
        ListView list = book.findViewById(R.id.addressList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only address rows count; any other list child is skipped. Only the rows currently
            // laid out are seen.
            if (list.getChildAt(i) instanceof AddressCellView) {
                out.add(Flow.texts(list.getChildAt(i)).get(0) + "\n" + Flow.texts(list.getChildAt(i)).get(1));
            }
        }
        return out;
    }

    /** Taps the row of the address starting with {@code name}; returns the row. */
    private static AddressCellViewWithButtons tapRow(ManageAddressActivity book, String name) {
        ListView list = book.findViewById(R.id.addressList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof AddressCellViewWithButtons && Flow.texts(row).get(0).equals(name)) {
                // The adapter position is the first visible position plus the child index, so taps
                // land on the right item even after scrolling.
                list.performItemClick(row, list.getFirstVisiblePosition() + i, i);
                // A row counts as selected once its edit button shows; only then are its buttons
                // tapped.
                Steps.waitFor("the row checked", () -> row.findViewById(R.id.btn_edit).getVisibility() == View.VISIBLE);
                return (AddressCellViewWithButtons) row;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(book));
    }

    private static void type(EditAddressActivity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    private static String text(EditAddressActivity form, int field) {
        return ((EditText) form.findViewById(field)).getText().toString();
    }

    private JSONArray onShop() throws Exception {
        // A fresh request each call, so it always reflects what the shop has stored now.
        return ShopApi.post("customer.get_all_addresses", "_sessionKey", session, "country", "es").getJSONArray("addresses");
    }

    private static JSONObject find(JSONArray addresses, String addr1) throws Exception {
        for (int i = 0; i < addresses.length(); i++) {
            if (addresses.getJSONObject(i).getString("addr1").equals(addr1)) {
                return addresses.getJSONObject(i);
            }
        }
        // Null when no address has exactly this first street line.
        return null;
    }

    private static void assertCheckoutGoesOn(ReviewAddressActivity review) {
        // Consumes the next screen the review starts; either the upload or the cart screen counts
        // as checkout going on.
        String next = Steps.nextScreen(review);
        assertTrue(next, next.equals(FBYUploadingProgressActivity.class.getName())
                || next.equals(ShoppingCartActivity.class.getName()));
    }

    private static String cartStreet() {
        return Cart.getInstance().getAddressObj().address1;
    }

    @Test
    public void reviewAddressBeforeCheckout() {
        ReviewAddressActivity review = review();
        assertEquals(ANA.replaceFirst("\n", "|"), shownAddress(review));
        // Continue starts checkout with the shown address, which is also put on the cart.
        review.findViewById(R.id.shipping_address_newaddress_continue).performClick();

        // The upload screen (or the cart once the photo is on the shop) comes next, with the address on the cart.
        assertCheckoutGoesOn(review);
        assertEquals("Calle Mayor 1", cartStreet());
        assertEquals("28013", Cart.getInstance().getAddressObj().zip);
    }

    @Test
    public void listAddresses() {
        ManageAddressActivity book = addressBook(review());
        assertEquals("Address book", Steps.title(book));
        assertEquals(java.util.Arrays.asList(ANA, LUIS), rows(book));
        assertTrue(Flow.texts(book.getWindow().getDecorView()).contains("Add a new address"));
    }

    @Test
    public void addAddress() throws Exception {
        ReviewAddressActivity review = review();
        ManageAddressActivity book = addressBook(review);
        book.findViewById(R.id.new_address_button).performClick();
        EditAddressActivity form = Steps.next(book, EditAddressActivity.class);
        // The same form serves new and edited addresses; its title tells them apart.
        assertEquals("New address", Steps.title(form));
        type(form, R.id.shippingaddress_firstname, "Eva");
        type(form, R.id.shippingaddress_lastname, "Ruiz");
        type(form, R.id.shippingaddress_address1, "Calle Sol 5");
        type(form, R.id.shippingaddress_zipcode, "41001");
        type(form, R.id.shippingaddress_city, "Sevilla");
        type(form, R.id.shippingaddress_county, "Sevilla");
        // The "next" menu item saves the form.
        shadowOf(form).clickMenuItem(R.string.navigate_next);

        Steps.waitFor("saved", form::isFinishing);
        JSONObject saved = find(onShop(), "Calle Sol 5");
        assertNotNull(saved);
        assertEquals("41001", saved.getString("zip"));
        // Two addresses from setup plus the new one gives 3.
        assertEquals(3, onShop().length());
        // Back in the address book the new address is the chosen one, and checkout goes on with it.
        Steps.returnFrom(form);
        Steps.returnFrom(book);
        assertEquals("Eva Ruiz|Calle Sol 5\nSevilla, Sevilla,  41001", shownAddress(review));
        assertCheckoutGoesOn(review);
        assertEquals("Calle Sol 5", cartStreet());
    }

    @Test
    public void editAddressWithFieldLimits() throws Exception {
        ManageAddressActivity book = addressBook(review());
        tapRow(book, "Luis Lopez").findViewById(R.id.btn_edit).performClick();
        EditAddressActivity form = Steps.next(book, EditAddressActivity.class);
        assertEquals("Edit address", Steps.title(form));
        assertEquals("Luis", text(form, R.id.shippingaddress_firstname));
        assertEquals("Gran Via 22", text(form, R.id.shippingaddress_address1));

        // The shop's config limits the fields (addressLimits: zip 5, addr1 40, city 30).
        type(form, R.id.shippingaddress_address1, "Avenida de la Constitucion Espanola 1978 numero 24");
        type(form, R.id.shippingaddress_zipcode, "2801599");
        type(form, R.id.shippingaddress_city, "San Lorenzo de El Escorial de Madrid");
        assertEquals("Avenida de la Constitucion Espanola 1978", text(form, R.id.shippingaddress_address1));
        assertEquals("28015", text(form, R.id.shippingaddress_zipcode));
        assertEquals("San Lorenzo de El Escorial de ", text(form, R.id.shippingaddress_city));
        shadowOf(form).clickMenuItem(R.string.navigate_next);

        Steps.waitFor("saved", form::isFinishing);
        JSONArray shop = onShop();
        // Still 2: editing replaces Luis's address instead of adding one, and the old street is
        // gone.
        assertEquals(2, shop.length());
        JSONObject luis = find(shop, "Avenida de la Constitucion Espanola 1978");
        assertNotNull(shop.toString(), luis);
        assertEquals("28015", luis.getString("zip"));
        assertEquals("Luis", luis.getString("first_name"));
        assertEquals(null, find(shop, "Gran Via 22"));
    }

    @Test
    public void deleteAddress() throws Exception {
        ManageAddressActivity book = addressBook(review());
        tapRow(book, "Luis Lopez").findViewById(R.id.btn_delete).performClick();
        Dialog confirm = Steps.dialogWith("Delete this address?");
        Steps.tap(confirm, DialogInterface.BUTTON_POSITIVE);

        // The shop is polled because the deletion runs after the dialog closes.
        Steps.waitFor("the shop deleted it", () -> onShop().length() == 1);
        assertEquals("Calle Mayor 1", onShop().getJSONObject(0).getString("addr1"));
        Steps.waitFor("the list", () -> rows(book).equals(java.util.Arrays.asList(ANA)));
        // With one address left it cannot be deleted.
        assertEquals(View.GONE, ((ListView) book.findViewById(R.id.addressList)).getChildAt(1).findViewById(R.id.btn_delete).getVisibility());
    }

    @Test
    public void chooseAnotherAddressAsDefault() throws Exception {
        ReviewAddressActivity review = review();
        ManageAddressActivity book = addressBook(review);
        tapRow(book, "Luis Lopez").findViewById(R.id.btn_ship_to_address).performClick();

        // Tapping ship-to finishes the book by itself, which returnFrom checks before handing the
        // choice back.
        Steps.returnFrom(book);
        assertEquals(LUIS.replaceFirst("\n", "|"), shownAddress(review));
        assertCheckoutGoesOn(review);
        assertEquals("Gran Via 22", cartStreet());
        // The choice stays for the next checkout.
        assertEquals(LUIS.replaceFirst("\n", "|"), shownAddress(review()));
    }

    @Test
    public void addressFormRules() throws Exception {
        ManageAddressActivity book = addressBook(review());
        book.findViewById(R.id.new_address_button).performClick();
        EditAddressActivity form = Steps.next(book, EditAddressActivity.class);
        // The number of update_address requests so far; comparing it at the end shows that invalid
        // forms send nothing.
        int saves = count("customer.update_address");

        // Required fields and the postal code's form are checked before anything is sent.
        type(form, R.id.shippingaddress_address1, "Calle Luna 3");
        // A three-digit postal code, checked along with the empty first and last names, so one
        // dialog lists all three problems.
        type(form, R.id.shippingaddress_zipcode, "410");
        type(form, R.id.shippingaddress_city, "Sevilla");
        shadowOf(form).clickMenuItem(R.string.navigate_next);
        Dialog missing = Steps.dialogWith("Please enter the first name.");
        String said = String.join("\n", Steps.dialogTexts());
        assertTrue(said, said.contains("Missing information"));
        assertTrue(said, said.contains("Please enter the last name."));
        assertTrue(said, said.contains("The postal code is not valid."));
        missing.dismiss();

        // A postal code the shop does not ship to (the config's blockZips).
        type(form, R.id.shippingaddress_firstname, "Eva");
        type(form, R.id.shippingaddress_lastname, "Ruiz");
        // Now well formed, so only the shop's block rule can reject it.
        type(form, R.id.shippingaddress_zipcode, "00000");
        shadowOf(form).clickMenuItem(R.string.navigate_next);
        Steps.dialogWith("We only ship to addresses in this country.").dismiss();
        // The form stays open after each rejection, so the customer can correct it.
        assertFalse(form.isFinishing());
        assertEquals(saves, count("customer.update_address"));
        assertEquals(2, onShop().length());
    }
}
