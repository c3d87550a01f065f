package com.alnoro.freeprints.workflow.pages.selectsize;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.MediaStoreStandIn;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BorderImageView;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.planetart.fpes.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A customer of the prints shop: photos on the device (the media store), the app started from its launcher,
 * the photos picked in the gallery, and the size page that the picker's Next opens.
 */
public final class Shopper {
    private Shopper() {
    }

    /** Runs what is due on the main thread, with the clock moved on by the given time (posted delays). */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Photos of the camera folder, each given as "name:width:height", newest last; the app as newly installed
     * (the tests of a class share one process: its in-memory cart and the gallery's last album are dropped).
     */
    public static void photosOnDevice(String... photos) throws Exception {
        PurpleRainApp.getLastInstance().ClearCartItems(PurpleRainApp.CartClearReason.Default);
        BaseGalleryProvider.clearLatestSelectInfo();
        KEPT.clear();
        shadowOf((android.app.Application) Flow.context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn store = MediaStoreStandIn.install();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        long t = System.currentTimeMillis() - 60000;
        for (String p : photos) {
            String[] f = p.split(":");
            store.addPhoto(dir, f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), t += 1000);
        }
    }

    /** Launcher → home → Begin → the gallery's camera folder → each photo tapped → Next: the size page. */
    public static SelectSizeActivity pickPhotos(String... names) {
        return pickPhotos(home(), names);
    }

    /** From the home screen: Begin → the gallery's camera folder → each photo tapped → Next: the size page. */
    public static SelectSizeActivity pickPhotos(StartActivity home, String... names) {
        home.findViewById(R.id.begin_button).performClick();
        SelectPhotoActivity picker = Flow.next(home, SelectPhotoActivity.class);
        idle(1000);
        SelectPhotoFragmentBase gallery = null;
        for (android.support.v4.app.Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (f instanceof SelectPhotoFragmentBase && ((SelectPhotoFragmentBase) f).getSource() == Source.Local) {
                gallery = (SelectPhotoFragmentBase) f;
            }
        }
        assertNotNull("the device gallery tab", gallery);
        final SelectPhotoFragmentBase tab = gallery;
        Flow.waitUntil("the camera folder", () -> grid(tab).getChildCount() > 0);
        grid(tab).getChildAt(0).performClick();
        Flow.waitUntil("the photos of the folder", () -> position(tab, names[0]) >= 0);
        for (String name : names) {
            tapCell(tab, position(tab, name));
        }
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.navigate_next));
        idle(500);
        SelectSizeActivity sizes = Flow.next(picker, SelectSizeActivity.class);
        idle(1000);
        return sizes;
    }

    private static RecyclerView grid(SelectPhotoFragmentBase tab) {
        RecyclerView grid = (RecyclerView) tab.getView().findViewById(R.id.recycleview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        return grid;
    }

    private static int position(SelectPhotoFragmentBase tab, String name) {
        PhotoAlbumRecycleViewAdapter a = (PhotoAlbumRecycleViewAdapter) grid(tab).getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            if (a.getItem(i) != null && !a.getItem(i).isDateTile && name.equals(a.getItem(i).name)) {
                return i;
            }
        }
        return -1;
    }

    private static void tapCell(SelectPhotoFragmentBase tab, int position) {
        Flow.waitUntil("the thumbnail of cell " + position, () -> cell(tab, position) != null
                && ((BorderImageView) cell(tab, position).findViewById(R.id.photoThumb)).canSelected());
        cell(tab, position).performClick();
        idle(300);
    }

    private static View cell(SelectPhotoFragmentBase tab, int position) {
        RecyclerView grid = grid(tab);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAdapterPosition(grid.getChildAt(i)) == position) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the view showing this text (or the nearest tappable view around it). */
    public static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("\"" + text + "\" on screen: " + Flow.texts(root), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle(300);
    }

    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && plain(((TextView) v).getText().toString()).equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** A customer who signed up (through the app's own sign-up call) before picking photos; returns the e-mail. */
    public static String signUp(String firstName) {
        final String email = firstName.toLowerCase() + "." + System.nanoTime() + "@example.com";
        JSONObject reply = Flow.signUp(email, "Secret123", firstName, "Lopez");
        assertTrue("signed up: " + reply, Account.hasLogin());
        return email;
    }

    /**
     * Check out on the size page of a signed-up customer with no address yet: the address typed in (as the
     * customer of a Madrid address), then the cart (after the upload screen while photos are still uploading),
     * priced by the shop.
     */
    public static ShoppingCartActivity checkOutToCart(SelectSizeActivity sizes) {
        sizes.onOptionsItemSelected(new RoboMenuItem(R.id.navigate_next));
        EditAddressActivity address = opened(EditAddressActivity.class);
        type(address, R.id.shippingaddress_firstname, "Ana");
        type(address, R.id.shippingaddress_lastname, "Lopez");
        type(address, R.id.shippingaddress_address1, "Calle Mayor 1");
        type(address, R.id.shippingaddress_zipcode, "28013");
        type(address, R.id.shippingaddress_city, "Madrid");
        type(address, R.id.shippingaddress_county, "Madrid");
        type(address, R.id.shippingaddress_phone_number, "600000000");
        ((Spinner) address.findViewById(R.id.shippingaddress_howknowus_spinner)).setSelection(0);
        idle(300);
        int prices = calls("prints.get_price");
        address.findViewById(R.id.shipping_address_newaddress_continue).performClick();
        Intent next = started(ShoppingCartActivity.class, FBYUploadingProgressActivity.class);
        if (!ShoppingCartActivity.class.getName().equals(next.getComponent().getClassName())) {
            Flow.start(next);
            next = started(ShoppingCartActivity.class);
        }
        ShoppingCartActivity cart = startKept(next);
        priced(cart, prices);
        return cart;
    }

    private static final java.util.Map<Activity, ActivityController<?>> KEPT = new java.util.HashMap<>();

    /** Opens a screen as {@link Flow#start} does, keeping hold of it so that another screen can cover it. */
    public static <T extends Activity> T startKept(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
            KEPT.put(c.get(), c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen (opened by {@link #startKept}) covered by another one, and shown again once that one closed. */
    public static void coveredAndBack(Activity screen) {
        KEPT.get(screen).pause().stop().restart().start().resume();
        idle(300);
    }

    /** The text shown right after this label (e.g. the amount after "Total"). */
    public static String after(List<String> texts, String label) {
        int at = texts.indexOf(label);
        assertTrue(label + " in " + texts, at >= 0 && at + 1 < texts.size());
        return texts.get(at + 1);
    }

    /** The launcher's home screen, the welcome page of a first launch left behind. */
    public static StartActivity home() {
        StartActivity home = (StartActivity) Flow.launch();
        idle(1000);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the welcome screen of a first launch, left by the user
        }
        return home;
    }

    /** The drawer opened with its button, and this row tapped. */
    public static void drawer(StartActivity home, int row) {
        home.findViewById(R.id.welcome_drawer_button).performClick();
        home.findViewById(row).performClick();
        idle(600);
    }

    /** Waits for the shop's answer to a price question after {@code prices} of them, and the cart shown again. */
    public static void priced(final ShoppingCartActivity cart, final int prices) {
        Flow.waitUntil("the cart priced", () -> calls("prints.get_price") > prices
                && cart.findViewById(R.id.btnContinue).isEnabled());
    }

    /** How often the shop stand-in was asked this method. */
    public static int calls(String method) {
        int n = 0;
        for (String m : TestPurpleRainApp.shop.callLog()) {
            if (m.equals(method)) {
                n++;
            }
        }
        return n;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Waits until some screen starts the given one (others started meanwhile are left) and opens it. */
    public static <T extends Activity> T opened(final Class<T> cls) {
        return Flow.start(started(cls));
    }

    /** Waits until some screen starts one of the given screens (others started meanwhile are left); its intent. */
    public static Intent started(final Class<?>... classes) {
        final Intent[] found = {null};
        Flow.waitUntil(classes[0].getSimpleName() + " started", () -> {
            Intent i;
            while ((i = shadowOf(PurpleRainApp.getLastInstance()).getNextStartedActivity()) != null) {
                for (Class<?> cls : classes) {
                    if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                        found[0] = i;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** The size tab of the size page with this title (e.g. "13 × 18"), tapped: the quantity picker it opens. */
    public static AlertDialog tapSize(SelectSizeActivity sizes, String title) {
        tap(sizes.findViewById(R.id.select_size_bar_container), title);
        return (AlertDialog) dialog("the quantity picker of " + title);
    }

    /** The quantity shown on the size tab with this title, for the photo on screen ("Qty 3"). */
    public static String qty(SelectSizeActivity sizes, String title) {
        View tab = find(sizes.findViewById(R.id.select_size_bar_container), title);
        assertNotNull("size tab " + title, tab);
        List<String> texts = texts((View) tab.getParent());
        return texts.get(texts.size() - 1);
    }

    /** The rows of the quantity picker, as it shows them (count and price). */
    public static List<String> rows(AlertDialog picker) {
        String[] shown = ((NumberPicker) picker.findViewById(R.id.picker_price)).getDisplayedValues();
        List<String> out = new ArrayList<>();
        for (String row : shown) {
            out.add(plain(row).trim().replaceAll(" +", " "));
        }
        return out;
    }

    /** Taps the picker's + or - button until it stands on this count. */
    public static void pick(AlertDialog picker, int count) {
        final NumberPicker wheel = (NumberPicker) picker.findViewById(R.id.picker_price);
        while (wheel.getValue() != count) {
            final int before = wheel.getValue();
            picker.findViewById(before < count ? R.id.increment : R.id.decrement).performClick();
            // the wheel scrolls by one row, redrawn frame by frame
            Flow.waitUntil("the wheel to move", () -> {
                idle(20);
                wheel.computeScroll();
                return wheel.getValue() != before;
            });
        }
        idle(300);
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(300);
    }

    /** The dialog on top, once it shows. */
    public static Dialog dialog(String what) {
        Flow.waitUntil(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The visible texts of a screen, with thin and no-break spaces as plain ones. */
    public static List<String> screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    public static List<String> screen(Dialog d) {
        return texts(d.getWindow().getDecorView());
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (String t : Flow.texts(root)) {
            out.add(plain(t));
        }
        return out;
    }

    static String plain(String text) {
        return text.replace('\u2009', ' ').replace('\u00A0', ' ').replace('\u202F', ' ');
    }
}
