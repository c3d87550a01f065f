/*
 * Restores a saved cart from per-item ".psl" JSON files kept in a directory named by the cart
 * GUID, and clears that cart again. startLoadCartItems restores the GUID and, when item files
 * exist, queues loadCartItems through postInUrgentQuery; loadCartItems adds each file's item to
 * Cart and then broadcasts "save_order_load_finished". Loading and clearing share a ReentrantLock
 * and the cancelled, loading and clearPending flags: a clear sets cancelled so the load loop stops
 * between files, and a clear that finds loading still set is recorded and replayed by the load
 * runnable. Checkout-clicked state and the last cart id live in AppPreferences.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.JsonFileUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class CartLoader {

    private static CartLoader instance = null;
    /**
     * Set by ClearCartItems and checked before each file in loadCartItems, so a clear stops a load
     * between items; startLoadCartItems resets it.
     */
    private boolean cancelled = false;
    /**
     * Held for the whole of loadCartItems and of ClearCartItems, so a clear cannot run while items
     * are being added.
     */
    final Lock lock = new ReentrantLock();
    final Condition condition = lock.newCondition();

    /**
     * True from the moment a background load is queued until loadCartItems finishes;
     * ClearCartItems defers itself while it is set.
     */
    private boolean loading = false;
    /**
     * True only once item files were found and a load queued; reset by startLoadCartItems and by
     * every ClearCartItems.
     */
    private boolean cartPresent = false;
    public boolean checkoutInProgress = false;

    /**
     * Records a clear requested during a load; the load runnable calls ClearCartItems again after
     * loadCartItems returns.
     */
    private boolean clearPending = false;

    private CartLoader() {
        super();
    }
    public boolean hasCart() {
        return cartPresent;
    }

    /**
     * The server result is only logged, so the local clear goes ahead whether or not the call
     * succeeds.
     */
    private void postStartOver(String cartId)
    {
        FreePrintsAPI.getsInstance().urlCartStartOver(cartId, new FreePrintsAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject object) {
                Logger2.logDebug("postStartOver", "SUCCESS");
            }

            @Override
            public void onFailed(JSONObject object) {
                Logger2.logDebug("postStartOver", "FAILED");

            }
        });
    }

    /**
     * Sets cancelled before taking the lock, so a running load breaks at its next file and
     * releases the lock. If loading is still set, it only marks clearPending; otherwise it
     * notifies the server, resets the square-photo prompt and deletes this cart's ".psl" files.
     */
    public void ClearCartItems() {
        cancelled = true;
        lock.lock();
        try {
            if (loading) {
                // The finally block below still runs on this return, so Cart is reset and a new
                // GUID made even on the deferred path.
                clearPending = true;
                return;
            }
            clearPending = false;
            // Uses the current GUID, which refreshCartGUID in the finally block replaces.
            postStartOver(Cart.getInstance().getGuid());
            AppPreferences.instance().putBoolean(Cart.squarePhotoPromptKey, false);
            // Items live at itemFilePath/guid/name.psl, the same layout startLoadCartItems reads.
            String dirPath = PurpleRainApp.getLastInstance().getItemFilePath()
                    + "/" + Cart.getInstance().getGuid();

            File directory = new File(dirPath);
            if (directory.exists() && directory.isDirectory()) {

                FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File f, String name) {
                        return name.endsWith(".psl");
                    }
                };

                String[] fileNames = directory.list(filter);

                // A failed delete is reported and the loop moves on to the next file.
                for (String fileName : fileNames) {
                    try {
                        File xmlFile = new File(directory + "/" + fileName);
                        if (false == xmlFile.delete()) {
                            ErrorReporter.error("Item delete failed by : " + fileName);
                        }
                    }
                    catch (Exception ex) {
                        ErrorReporter.error("Item delete failed by : " + fileName);
                    }
                }
            }

        } catch (Exception ex) {
            ErrorReporter.error(ex.toString());
            // Fallback on any exception: deletes the whole item file root, which holds every
            // cart's directory, not just this one.
            String dirPath = PurpleRainApp.getLastInstance().getItemFilePath();
            File directory = new File(dirPath);
            recursionDeleteFile(directory);
        }
        finally {
            // Runs on every path: copy-order info, items and GUID are reset and the
            // checkout-clicked flag cleared.
            Cart.getInstance().ClearCopyOrderInfo();
            Cart.getInstance().clear();
            Cart.getInstance().refreshCartGUID();
            setCheckoutClicked(false);
            int source = AppPreferences.instance().getInt("DropboxSelectPhotoPosition", 0);

            lock.unlock();
            cartPresent = false;
        }
    }

    /**
     * Runs on the background runnable with the lock held. Failures inside one file are reported
     * and that file skipped, so the rest still load. It returns false only when something outside
     * the per-file handlers throws, and the broadcast is sent after the lock is released on every
     * path, including a cancelled load.
     */
    private boolean loadCartItems(File directory, String[] fileNames) {
        boolean isSuccess = true;
        try {
            lock.lock();
            for (String fileName : fileNames) {
                try {
                    if (cancelled) {
                        break;
                    }
                    File xmlFile = new File(directory + "/" + fileName);
                    JSONObject jSOrderInfo = JsonFileUtils.getJSONFormFile(directory + "/" + fileName);
                    // Items without kCartPhotoSource default to Local.
                    Source source = Source.Local;
                    if (!jSOrderInfo.isNull("kCartPhotoSource")) {
                        String cartSource = jSOrderInfo.getString("kCartPhotoSource");
                        try {
                            // The value may be an ordinal, e.g. "0" gives Source.values()[0]; a
                            // non-numeric or out-of-range value instead matches an enum name
                            // ignoring case, and with no match source stays Local.
                            source = Source.values()[Integer.parseInt(cartSource)];
                        } catch (Exception e) {
                            for (Source s : Source.values()) {
                                if (s.name().compareToIgnoreCase(cartSource) == 0) {
                                    source = s;
                                    break;
                                }
                            }
                        }
                    }
                    // Flickr items whose uri lacks the prefix tested below have their file deleted
                    // and are never added to the cart.
                    if (source == Source.Flickr && !jSOrderInfo.isNull("uri")) {
                        String uri = jSOrderInfo.optString("uri");
                        if (!uri.startsWith("filckr://")) {
                            try {
                                if (false == xmlFile.delete()) {
                                    ErrorReporter.error("Item delete failed by : " + fileName);
                                }
                            } catch (Exception ex2) {
                                ErrorReporter.error("Item delete failed by : " + fileName);
                            }
                            continue;
                        }
                    }
                    // A false result leaves the file on disk; it is only reported.
                    if (false == Cart.getInstance().addCartItemFromJson(jSOrderInfo)) {
                        ErrorReporter.error("Item load failed by : " + fileName);
                        continue;
                    }
                } catch (Exception ex1) {
                    // Any exception from one file is sent to analytics and the loop continues.
                    ErrorReporter.sendExceptionToGA(ex1);
                }
            }
            // a failure here is reported but does not fail the load
            try {
                Cart.getInstance().loadPhotoFramesInfo();
            } catch (Exception ex3) {
                ErrorReporter.sendExceptionToGA(ex3);
            }

        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
            isSuccess = false;
        } finally {

            // Cleared before unlocking, so a ClearCartItems waiting on the lock proceeds instead
            // of deferring itself.
            loading = false;
            lock.unlock();
        }

        Intent intent = new Intent();
        intent.setAction("save_order_load_finished");
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
        return isSuccess;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Creates the single instance on the first call.
     */
    public static CartLoader getInstance() {
        if (instance == null) {
            instance = new CartLoader();
        }
        return instance;
    }

    /**
     * Returns before any items are loaded: true means the load was queued, or there was nothing to
     * load. With copy-order info present it clears instead; with no directory it returns the
     * result of creating one; any exception gives false.
     */
    public boolean startLoadCartItems() {
        boolean isSuccess = true;
        cartPresent = false;
        loading = false;
        cancelled = false;

        try {

            // restore cart guid
            Cart.getInstance().restoreCartGUID();
            if(Cart.getInstance().ExistCopyOrderInfo())
            {
                CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_COPYORDER);
                // Runs at once, because loading was reset to false above.
                ClearCartItems();
                return true;
            }

            String dirPath = PurpleRainApp.getLastInstance().getItemFilePath()
                    + "/" + Cart.getInstance().getGuid();

            Cart.getInstance().clearExceptLastSelected();

            final File directory = new File(dirPath);
            if (!directory.exists() || !directory.isDirectory()) {
                // A missing directory means there is no saved cart; true only if mkdirs created
                // it.
                return directory.mkdirs();
            }

            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File f, String name) {
                    return name.endsWith(".psl");
                }
            };

            // File.list returns null on an I/O error; the length check then throws, and the catch
            // returns false.
            final String[] fileNames = directory.list(filter);
            if (fileNames.length > 0) {
                // Set before queuing so isLoading reports true at once and a clear in the gap
                // before the runnable starts is deferred.
                loading = true;
                cartPresent = true;
                clearPending = false;

                final String[] formFileNames = fileNames;
                PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {
                    @Override
                    public void run() {
                        loadCartItems(directory, formFileNames);
                        // Replays a clear that was deferred while loading.
                        if (clearPending) {
                            ClearCartItems();
                            clearPending = false;
                        }
                    }
                });

            }
        } catch (Exception ex) {
            ErrorReporter.error(ex.toString());
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Deletes depth-first: a file directly, a directory after its children; delete results are
     * ignored, and a path that does not exist is left alone.
     */
    public static void recursionDeleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }

            for (File f : childFile) {
                recursionDeleteFile(f);
            }
            file.delete();
        }
    }

    public static boolean getCheckoutClicked()
    {
        return AppPreferences.instance().getBoolean("order_checkout_clicked", false);
    }

    /**
     * Only true stores the current GUID as last_cart_id; false leaves any stored id in place.
     */
    public static void setCheckoutClicked(boolean isClicked)
    {
        AppPreferences.instance().putBoolean("order_checkout_clicked", isClicked);
        if(isClicked){
            AppPreferences.instance().putString("last_cart_id", Cart.getInstance().getGuid());
        }
    }

    public static String getLastCartId()
    {
        // Empty when no id is stored or after removeLastCartId.
        return AppPreferences.instance().getString("last_cart_id", "");
    }

    public static void removeLastCartId()
    {
        AppPreferences.instance().remove("last_cart_id");
    }

}
