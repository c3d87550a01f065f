/*
 * Runs order actions for an account screen: cancelling, changing the delivery address, reordering
 * and reprinting. It is one shared singleton that shows confirmation dialogs, calls the server
 * through the FreePrintsAPI singleton, and opens the next activity with the results as intent
 * extras. Each do* method first shows a progress dialog held in the shared progressDialog field,
 * and its API callback dismisses it before acting, so a second request started before the first
 * returns replaces the tracked dialog. Failed or rejected responses go through
 * processErrorMessage, which picks an alert from the JSON error code and the caller's type number;
 * the JSON flags then decide what the alert's OK button does. The boolean helpers read
 * OrderDetails state to decide which action buttons to show. setSelectedOrder must be called
 * before doReprintOrder for the reprint confirm screen to receive the selected order's JSON.
 */
package com.alnoro.freeprints.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.account.OrderDetails;
import com.alnoro.freeprints.workflow.pages.account.PhotoLoader;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.ManageAddressActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.SelfServiceReviewAddressActivity;
import com.alnoro.freeprints.workflow.pages.home.FeedbackCancelOrderQuestionActivity;
import com.alnoro.freeprints.workflow.pages.home.FeedbackQuestionActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.home.WebViewActivity;
import com.alnoro.freeprints.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.orderconfirm.SelfServiceReprintOrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide helper whose two fields, the tracked progress dialog and the selected order, are
 * shared by every caller of getInstance.
 */
public class OrderActionHelper {
    /**
     * Created eagerly when the class loads; together with the private constructor this is the only
     * instance.
     */
    private static OrderActionHelper instance = new OrderActionHelper();
    public static OrderActionHelper getInstance() {
        return instance;
    }

    private final static String TAG = "q";

    /**
     * Null means no dialog is tracked; showProgressDialog replaces it and dismissDialog clears it,
     * so at most one dialog is tracked at a time.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Set only through setSelectedOrder and read only by the reprint success path; it keeps its
     * value until replaced.
     */
    private OrderDetails selectedOrder = null;

    private OrderActionHelper() {

    }

    /**
     * Only asks for confirmation and makes no server call; OK hands the orderId to the feedback
     * screen under the "orderId" extra, and the negative button just closes the dialog.
     */
    public void cancelOrder(final Activity activity, final String orderId) {
        // Ask user if really want to cancel order.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.TXT_ARE_YOU_SURE)
                .setMessage(R.string.TXT_CANCEO_ORDER_CONFIRM)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(activity, FeedbackCancelOrderQuestionActivity.class);
                        intent.putExtra("orderId",orderId);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);
                    }
                })
                .setNegativeButton(R.string.TXT_NO_THANKS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Opens the address editor in its new-address mode for this order; a null originalId leaves
     * out the original-address extra rather than sending null.
     */
    public void changeAddress(Activity activity, String orderId, String originalId) {
        Intent intent = new Intent(activity, EditAddressActivity.class);
        intent.setAction(EditAddressActivity.selfServiceNewAddressAction);
        intent.putExtra("orderId", orderId);
        if (originalId != null) {
            intent.putExtra(ManageAddressActivity.selfServiceAddressIdOriginalExtra, originalId);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);
    }

    /**
     * Can be called any number of times: after the first call the field is null and later calls do
     * nothing. A dismiss that throws, for example after the dialog's window is gone, is ignored
     * and the reference is still cleared.
     */
    public void dismissDialog() {
        if (progressDialog != null) {
            try{
                progressDialog.dismiss();
            }catch(Exception e) {}
            progressDialog = null;
        }
    }

    /**
     * Sends the cancellation with the user's category and comments, then either opens the order
     * confirm screen with the parsed order summary or routes the response to the error alerts with
     * type 2.
     */
    public void doCancelOrder(final Activity activity, final String orderId, String category, String comments) {
        showProgressDialog(activity, RegionConfig.getString(R.string.TXT_CANCEL_ORDER),
                RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
        FreePrintsAPI.getsInstance().cancelOrder(orderId, category, comments, new FreePrintsAPI.APICallBack() {
            @Override
            public void onFailed(final JSONObject response) {
                dismissDialog();

                // Error handling runs with restart false through handleErrorResponse, and type 2
                // selects the cancel-order wording if the vendor-unavailable alert is chosen.
                handleErrorResponse(activity, response, orderId, 2);
                Logger2.logDebug(TAG,"cancel order onFailed: "+ response);
            }

            @Override
            public void onSuccess(JSONObject response) {
                dismissDialog();
                Logger2.logDebug(TAG,"cancel order onSuccess: "+ response);
                // optBoolean treats a missing or non-boolean "result" as false, so a response
                // without it falls to the else branch just like a null response.
                if (response != null && response.optBoolean("result")) {
                    // Without an activity there is nothing to launch, so the success is only
                    // logged.
                    if (activity == null) {
                        Logger2.logError(TAG,"onSuccess: activity == null");
                        return;
                    }

                    CartOrderSummary cartOrderSummary = new CartOrderSummary();
                    // orderInfo is parsed only when present; a JSONException is printed and the
                    // summary keeps whatever the conversion had filled, and the confirm screen
                    // still opens.
                    if (null != response.opt("orderInfo")) {
                        try {
                            CartOrderSummary.convertResponseToOrderInfo(response.getJSONObject("orderInfo"), cartOrderSummary);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Intent intent = new Intent(activity, SelfServiceOrderConfirmActivity.class);
                    // The whole response travels as its JSON text; shipping and pay method are
                    // sent as empty strings, and "from" set to "cancel" tells the shared confirm
                    // screen which action it follows.
                    intent.putExtra("orderInfo", ""+response);
                    intent.putExtra("OrderSummary", cartOrderSummary);
                    intent.putExtra("ShippingMethod", "");
                    intent.putExtra("PayMethod", "");
                    intent.putExtra("from","cancel");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);
                } else {

                    // A null response also lands here, and processErrorMessage only logs it, so
                    // the user sees no alert in that case.
                    handleErrorResponse(activity, response, orderId, 2);
                }
            }
        });
    }

    /**
     * Asks the server to move the order to addressId; on acceptance it opens the same confirm
     * screen as cancellation, with "from" set to "changeAddress" and the addressId added.
     */
    public void doChangeAddress(final Activity activity, final String orderId, final String addressId) {
        showProgressDialog(activity, "", RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));

        FreePrintsAPI.getsInstance().selfServiceChangeOrderAddress(orderId, addressId, new FreePrintsAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                dismissDialog();
                Logger2.logDebug(TAG, "onSuccess: " + jsonObject);
                if (jsonObject != null && jsonObject.optBoolean("result")) {
                    // The address book selection changes only after the server accepts the new
                    // address, and before the confirm screen opens.
                    Account.getAddressBook().setSelectedByID(addressId);
                    CartOrderSummary cartOrderSummary = new CartOrderSummary();
                    CartOrderSummary.selfServiceConvertResponseToOrderInfo(jsonObject, cartOrderSummary);
                    Intent intent = new Intent(activity, SelfServiceOrderConfirmActivity.class);
                    intent.putExtra("orderInfo", "" + jsonObject);
                    intent.putExtra("OrderSummary", cartOrderSummary);
                    intent.putExtra("ShippingMethod", "");
                    intent.putExtra("PayMethod", "");
                    intent.putExtra("addressId",addressId);
                    intent.putExtra("from","changeAddress");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else {
                    // A null body on the success path shows nothing; onFailed passes any body on,
                    // and processErrorMessage logs a null one.
                    if (jsonObject != null) {
                        getInstance().processErrorMessage(activity, jsonObject, true, null, 3);
                    }
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                dismissDialog();
                // Type 3 marks this as the change-address action, which selects the change-address
                // wording in the vendor-unavailable alert.
                getInstance().processErrorMessage(activity, response, true, null, 3);
            }
        });
    }

    public interface ErrorCallback {
        void error(String title, String message);
    }

    /**
     * Fetches reorder data for orderId, replaces the current cart with it, and, when photoOrderId
     * is non-empty, starts loading that order's photos with the activity as listener.
     */
    public void doReorder(final Activity activity, String orderId, final String photoOrderId) {
        showProgressDialog(activity, RegionConfig.getString(R.string.TXT_REORDER),
                RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
        FreePrintsAPI.getsInstance().reorderInfo(orderId, new FreePrintsAPI.APICallBack() {
            @Override
            public void onFailed(JSONObject jsonObject) {
                // A finishing activity gets no error alert; the callback returns before touching
                // any dialog.
                if (activity.isFinishing()){
                    return;
                }
                Logger2.logDebug("self service reorder fail:",jsonObject.toString());
                dismissDialog();
                // optString gives empty strings for missing keys, so the alert shows whatever
                // title and message the server sent.
                errorMessage(activity, jsonObject.optString("title"), jsonObject.optString("message"));
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The warning alert is shown before the cart is replaced and does not block it;
                // only a non-empty warning is shown.
                if (jsonObject.has("warning")) {
                    if (!jsonObject.optString("warning").isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.TXT_REORDER)
                                .setMessage(jsonObject.optString("warning"))
                                .setPositiveButton(R.string.TXT_OK, null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                // The change is recorded against the current cart's guid first, then the cart is
                // cleared and refilled from reorderCart; any exception in these steps is printed
                // and the flow goes on to the message and photo steps.
                try {
                    // optJSONObject yields null when reorderCart is absent or not an object.
                    JSONObject reorderCart = jsonObject.optJSONObject("reorderCart");
                    CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_REORDER);
                    PurpleRainApp.getLastInstance().ClearCartItems(com.alnoro.freeprints.PurpleRainApp.CartClearReason.Default);
                    Cart.getInstance().reOrder(reorderCart);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A non-empty message gets its own alert, so a response with both a warning and a
                // message shows two dialogs.
                if (jsonObject.has("message")) {
                    if (!jsonObject.optString("message").isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.TXT_REORDER)
                                .setMessage(jsonObject.optString("message"))
                                .setPositiveButton(R.string.TXT_OK, null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                // When the activity is finishing, photo loading is skipped and the progress dialog
                // is dismissed here.
                if (activity.isFinishing()) {
                    dismissDialog();
                    return;
                }
                if (photoOrderId != null && !photoOrderId.isEmpty()) {
                    // The activity must implement PhotoLoader.PhotosLoadedListener whenever a
                    // non-empty photoOrderId is given, or this cast throws. Its photos callback
                    // dismisses the progress dialog.
                    PhotoLoader.getInstance().setPhotosListener((PhotoLoader.PhotosLoadedListener) activity);
                    PhotoLoader.getInstance().getPhotos(photoOrderId);
                } else {
                    // A null or empty photoOrderId skips photo loading, so the dialog is
                    // dismissed here.
                    dismissDialog();
                }
            }
        });
    }

    /**
     * Sends a reprint or an address change for an existing order. Only the description "reprint"
     * copies optionIds into the request; "change_address" and any other description send an empty
     * id list.
     */
    public void doReprintOrder(final Activity activity, String orderId, String[] optionIds, final String addressId, final String description) {
        showProgressDialog(activity, "", RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
        ArrayList<String> ids = new ArrayList<>();
        switch (description) {
            case "change_address":
                //ids not required when change address;
                break;
            case "reprint":
                ids.addAll(Arrays.asList(optionIds));
                break;
            default:
                break;
        }
        // replace strips every "FP" in the id, so "FP12345" is sent as "12345".
        FreePrintsAPI.getsInstance().selfServiceReprint(orderId.replace("FP", ""), ids, addressId, description, new FreePrintsAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                dismissDialog();
                Logger2.logDebug(TAG, "onSuccess: " + jsonObject);

                if (jsonObject != null && jsonObject.optBoolean("result")) {
                    // The reprint count and address book selection change only after the server
                    // accepts the reprint.
                    Account.decreaseRemainReprintCount();
                    Account.getAddressBook().setSelectedByID(addressId);
                    // A missing order_id becomes a null extra, since the fallback here is null
                    // rather than an empty string.
                    String orderId = jsonObject.optString("order_id", null);
                    ArrayList<String> optionIds = new ArrayList<>();
                    ArrayList<String> deliverdates = new ArrayList<>();
                    ArrayList<String> deliverdates_s = new ArrayList<>();
                    // Each list entry fills the three lists at the same index, and a missing field
                    // becomes an empty string. If getJSONObject throws partway, it does so before
                    // that index's adds, so the lists stay the same length.
                    if (jsonObject.opt("list") != null) {
                        try {
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject ja = jsonArray.getJSONObject(i);
                                    String option_id = ja.optString("option_id", "");
                                    String delivered = ja.optString("delivered", "");
                                    String delivered_s = ja.optString("delivered_s", "");
                                    optionIds.add(i,option_id);
                                    deliverdates.add(i,delivered);
                                    deliverdates_s.add(i,delivered_s);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // -1 marks an absent shipping_time; when the object exists, optInt gives 0 for
                    // a missing key, so {"min":3} yields min 3 and max 0.
                    int minDate = -1;
                    int maxDate = -1;
                    JSONObject date = jsonObject.optJSONObject("shipping_time");
                    if (date != null) {
                        minDate = date.optInt("min");
                        maxDate = date.optInt("max");
                    }
                    String shippingMethod =
                            jsonObject.optString("shippingMethod","");
                    Intent intent = new Intent(activity, SelfServiceReprintOrderConfirmActivity.class);
                    intent.putExtra("orderid",orderId);
                    intent.putExtra("addressId",addressId);
                    intent.putExtra("optionIds", optionIds);
                    intent.putExtra("deliverdates", deliverdates);
                    intent.putExtra("deliverdates_s",deliverdates_s);
                    intent.putExtra("shippingMethod",shippingMethod);
                    intent.putExtra("minDate", minDate);
                    intent.putExtra("maxDate", maxDate);
                    // The selected order's JSON is attached only if setSelectedOrder was called
                    // earlier with a non-null order.
                    if (selectedOrder != null) {
                        intent.putExtra("selected_order", selectedOrder.orderJson);
                    }
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else {
                    if (jsonObject != null) {
                        // Type 1 marks the reprint action: with error 19 it keeps the default of
                        // staying on screen, and in the vendor-unavailable alert it falls through
                        // to the last message.
                        getInstance().processErrorMessage(activity, jsonObject, true, null, 1);
                    }
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                dismissDialog();
                getInstance().processErrorMessage(activity, response, true, null, 1);
            }
        });
    }

    /**
     * A null title or message falls back to resource text. Pressing OK also finishes the activity,
     * so the screen that started the action closes.
     */
    public void errorMessage(final Activity activity,String title, String message) {
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(activity);
        errorDialog.setTitle(title != null ? title : RegionConfig.getString(R.string.DLG_TITLE_FREEPRINTS_SERVER_ERROR))
                .setMessage(message != null ? message : RegionConfig.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR))
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        activity.finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Same as the three-argument form with a screenshot requested.
     */
    public void forceToComposePage(final Activity activity, String orderId) {
        forceToComposePage(activity, orderId, true);
    }

    /**
     * Opens the feedback form preset for an order-change request about orderId; it is started for
     * a result, so the calling activity receives it in onActivityResult under request code 1011.
     */
    public void forceToComposePage(final Activity activity, String orderId, boolean needScreenShot) {
        Intent intent = new Intent(activity, FeedbackQuestionActivity.class);
        intent.putExtra("title", RegionConfig.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
        intent.putExtra("priority", "High");
        intent.putExtra("subject", RegionConfig.getString(R.string.TXT_ORDER_CHANGE));
        intent.putExtra("type", "Other");
        intent.putExtra("is_from_selfservice", true);
        intent.putExtra("current_order_id", orderId);
        intent.putExtra("need_screen_shot", needScreenShot);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivityForResult(intent, 1011);
        activity.overridePendingTransition(R.anim.fade_in,R.anim.no_animation);
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, an existing StartActivity in the task is brought back and the
     * activities above it are finished. JUMP_TO_PAGE 0 is passed, and the current activity is
     * finished as well.
     */
    public void forceToHome(final Activity activity) {
        Intent intent = new Intent(activity, StartActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("JUMP_TO_PAGE", 0);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        activity.finish();
    }

    /**
     * Clears the cart with the back-to-home reason and records the returning-user tracking event
     * before going home.
     */
    public void forceToHomeAndClean(final Activity activity) {
        ((PurpleRainApp)activity.getApplication()).ClearCartItems(PurpleRainApp.CartClearReason.BacktoHome_ResetUpsell);

        TrackerHelper.doGADimensionByEvent(TrackerHelper.DimensionValue.Returning, "Dimension",
                "Home Shown", "Returning", 1L);

        OrderActionHelper.getInstance().forceToHome(activity);
    }

    /**
     * The tracking URL is built from the order and tracking numbers and shown in the in-app web
     * view, without the done action bar.
     */
    public void forceToTrackOrder(final Activity activity, String orderId, String trackNumber) {
        String url = ServerUrls.getTrackShipmentUrl(orderId, trackNumber);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle bundle = new Bundle();
        bundle.putString("WebData", url);
        bundle.putString("Title", RegionConfig.getString(R.string.TXT_TRACK_SHIPMENT));
        bundle.putBoolean("DoneActionBar", false);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * True as soon as any shipment is shipped_dormant; null or empty shipments give false.
     */
    public boolean isDormant(OrderDetails order) {
        boolean isDormant = false;
        if (order.shipments != null && !order.shipments.isEmpty()) {
            for (OrderDetails.ShipInfo orderShipInfo : order.shipments) {
                if (OrderDetails.ShipStateType.shipped_dormant == orderShipInfo.status.shipState) {
                    isDormant = true;
                    break;
                }
            }
        }
        return isDormant;
    }

    /**
     * Routes on the JSON "error" code: 20 and 19 use the JSON alert with different back-home
     * defaults, 21 shows the vendor-unavailable text chosen by type, 17 offers the feedback form
     * after OK, and 22 opens the form straight away. Any other code, including a missing key,
     * which optInt reads as 0, gets a cancelable JSON alert.
     */
    public void processErrorMessage(Activity activity, JSONObject error, boolean restart, String orderId, int type) {
        if (error != null) {
            if (activity == null) {
                Logger2.logError(TAG, "processErrorMessage: activity = null");
                return;
            }
            if (error.optInt("error") == 20) {
                showErrorAlert(activity, error, orderId);
            } else if (error.optInt("error") == 19) {
                showErrorAlertByType(activity, error, orderId, type);
            } else if (error.optInt("error") == 21) {
                showVenderUnavailibleAlert(activity, error, orderId, type);
            } else if (error.optInt("error") == 17) {
                showAlertDialog(activity, error.optString("title"), error.optString("message"), false, error, orderId, false, true, false);
            } else if (error.optInt("error") == 22) {
                forceToComposePage(activity, orderId);
            } else {
                showJsonAlert(activity, true, error, orderId, false, false, false);
            }
        } else {
            Logger2.logError(TAG, "processErrorMessage: error json = null");
        }
    }

    /**
     * Used by the cancel flow, always with restart false.
     */
    private void handleErrorResponse(Activity activity, JSONObject error,
                                     String orderId, int type) {
        processErrorMessage(activity, error, false, orderId, type);
    }

    /**
     * Shows one error dialog whose OK action is chosen by the flags; a dialog that fails to show
     * is only printed.
     */
    private void showAlertDialog(final Activity activity, final String title, String message, boolean canceled, JSONObject error, final String orderId,
                                 boolean isNeedDeleteInprogress, final boolean isNeedEmailForm,
                                 final boolean isNeedBackHome) {

        if (activity == null) {
            Logger2.logError(TAG,"showAlertDialog--->activity = null");
            return;
        }
        // With the developer preference on, the message gains its code: error 21 and message "X"
        // become "[Error 21] X", and a missing code shows as -100.
        if (AppPreferences.instance().getBoolean("SelfServiceErrorCodeOption", false)) {
            message = String.format(Locale.getDefault(), "[Error %d] %s", error.optInt("error", -100), message);
        }
        // An empty or null title is replaced by resource text, so the dialog always has a title.
        String msg = title;
        if (TextUtils.isEmpty(msg)) {
            msg = RegionConfig.getString(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(msg)
                    .setMessage(message)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Back-home wins over the feedback form, and the form wins over
                            // finishing a ManageAddressActivity; otherwise OK only closes the
                            // dialog.
                            if (isNeedBackHome) {
                                forceToHome(activity);
                            } else if (isNeedEmailForm) {
                                forceToComposePage(activity, orderId);
                            } else if (activity instanceof ManageAddressActivity) {
                                activity.finish();
                            }

                        }
                    })
                    .setCancelable(canceled);
            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception e) {
            // Showing the dialog may throw.
            e.printStackTrace();
        }
    }

    /**
     * Defaults to going home after OK unless the JSON flags say otherwise.
     */
    private void showErrorAlert(Activity activity, JSONObject error, String orderId) {
        showJsonAlert(activity, false, error, orderId, false, false, true);
    }

    /**
     * Types 1 and 3 (reprint and change address) default to staying on screen; any other type,
     * such as 2 from cancellation, defaults to going home.
     */
    private void showErrorAlertByType(Activity activity, JSONObject error, String orderId, int type) {
        if (type == 3 || type ==1) {
            showJsonAlert(activity, false, error, orderId, false, false, false);
        } else {
            showJsonAlert(activity, false, error, orderId, false, false, true);
        }
    }

    /**
     * Each JSON flag overrides the matching default only when its key is present. For example, a
     * default back-home of true with "is_need_back_home": false leaves the user on the current
     * screen.
     */
    private void showJsonAlert(Activity activity, boolean canceled, JSONObject error, String orderId,
                               boolean isNeedDeleteInprogress, boolean needShowEmailDialog, boolean isNeedBackHome) {

        isNeedDeleteInprogress = error.optBoolean("is_need_delete_inprogress", isNeedDeleteInprogress);
        isNeedBackHome = error.optBoolean("is_need_back_home", isNeedBackHome);
        needShowEmailDialog = error.optBoolean("is_need_email_form", needShowEmailDialog);
        showAlertDialog(activity, error.optString("title"), error.optString("message"), canceled, error,
                orderId, isNeedDeleteInprogress, needShowEmailDialog, isNeedBackHome);

    }

    /**
     * Any earlier dialog is dismissed first. The new one is not indeterminate and can be cancelled
     * by the user, and the callbacks still dismiss it later. If show throws, the field is left
     * null.
     */
    private void showProgressDialog(Context context, String title, String text) {
        dismissDialog();
        try {
            progressDialog = ProgressDialog.show(context, title, text, false, true);
        }catch (Exception e) {}
    }

    /**
     * True only for a non-null order in auto_sending or printing whose showCancelButton flag is
     * set.
     */
    public boolean showChangeAddressButton(OrderDetails order){
        return order != null && ((order.orderState == OrderDetails.OrderStateType.auto_sending
                || (order.orderState == OrderDetails.OrderStateType.printing))
                && order.showCancelButton);
    }

    /**
     * Opens the address review screen in reprint mode, carrying the chosen option ids so the
     * reprint can continue after the address is picked.
     */
    public void reprintChangeAddress(final Activity activity, String orderId, String originalId, String[] optionIds) {
        Intent intent = new Intent(activity, SelfServiceReviewAddressActivity.class);
        intent.putExtra("orderId", orderId);
        intent.setAction(ManageAddressActivity.reprintAction);
        if (originalId != null) {
            intent.putExtra(ManageAddressActivity.selfServiceAddressIdOriginalExtra, originalId);
        }
        intent.putExtra("optionIds",optionIds);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);
    }

    /**
     * Only type 5 can show the button, and only when the order is not content-blocked and its
     * photos are not removed; showPreviewButton applies the same test.
     */
    public boolean showReOrderButton(OrderDetails order, int type){
        return type == 5 && !order.contentBlock && !order.isPhotosRemoved;
    }

    public boolean showPreviewButton(OrderDetails order, int type){
        return type == 5 && !order.contentBlock && !order.isPhotosRemoved;
    }

    /**
     * An order in auto_sending or printing with its flag set can be cancelled. A shipped order can
     * be cancelled only if the given shipment, or every shipment when shipInfo is null, is not
     * dormant.
     */
    public boolean showCancelButton(OrderDetails order,
                                    OrderDetails.ItemInfo itemInfo,
                                    OrderDetails.ShipInfo shipInfo) {
        // An item in state 9 hides the button before the order itself is even checked.
        if (itemInfo != null && itemInfo.state == 9){
            return false;
        }
        if (order == null) {
            return false;
        }
        if ((order.orderState == OrderDetails.OrderStateType.auto_sending
                || (order.orderState == OrderDetails.OrderStateType.printing))
                && order.showCancelButton){
            return true;
        } else if (shipInfo == null){
            // Without shipment info, fall back to the dormant state of all shipments.
            if (order.orderState == OrderDetails.OrderStateType.shipped && !isDormant(order)){
                return true;
            }
        } else if (order.orderState == OrderDetails.OrderStateType.shipped
                && shipInfo.status.shipState != OrderDetails.ShipStateType.shipped_dormant){
            return true;
        }
        return false;
    }

    /**
     * Must be called before doReprintOrder for the reprint confirm screen to receive this order's
     * JSON.
     */
    public void setSelectedOrder(OrderDetails selectedOrder) {
        this.selectedOrder = selectedOrder;
    }

    /**
     * OK opens the feedback form for the order and the negative button only closes the dialog.
     */
    public void showCannotCancelDialog(Activity context, String orderId) {
        if (context == null) {
            Logger2.logError(TAG,"showCannotCancelDialog: context == null");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.TXT_ARE_YOU_SURE)
                .setMessage(R.string.DLG_MSG_CANCEL_MIXED_ORDER)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        OrderActionHelper.getInstance().forceToComposePage(context, orderId);
                    }
                })
                .setNegativeButton(R.string.TXT_NO_THANKS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                })
                .setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * The button roles are reversed from showCannotCancelDialog: OK only closes the dialog, and
     * the negative contact button opens the feedback form.
     */
    public void showCannotCancelShippedDialog(Activity context, String orderId) {
        if (context == null) {
            Logger2.logError(TAG,"showCannotCancelDialog: context == null");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.SS_CANNOT_CANCEL)
                .setMessage(R.string.SS_CANNOT_CANCEL_BODY)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.contact_us, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        OrderActionHelper.getInstance().forceToComposePage(context, orderId);
                    }
                })
                .setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Shows the caller's title and message with an OK button that only closes the dialog.
     */
    public void showCannotReprintDialog(Activity context, String title, String msg) {
        if (context == null) {
            Logger2.logError(TAG,"showCannotReprintDialog: context == null");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * The message is chosen by type: 2 gives the cancel-order text, 3 the change-address text, and
     * any other value, such as 1 from reprinting, the last text. The dialog can be cancelled and
     * sets no flags, so OK only closes it, or finishes the activity when it is a
     * ManageAddressActivity.
     */
    public void showVenderUnavailibleAlert(final Activity context, final JSONObject error, final String orderId, int type) {
        showAlertDialog(context,
                RegionConfig.getString(R.string.DLG_TITLE_UNABLE_TO_CHANGE),
                RegionConfig.getString(type == 2 ? R.string.DLG_MSG_UNABLE_TO_CHANGE_CANCELORDER : (type == 3
                        ? R.string.DLG_MSG_UNABLE_TO_CHANGE_CHANGEADDRESS : R.string.DLG_MSG_UNABLE_TO_CHANGE_EDITBOOK)), true, error,
                orderId, false, false, false);
    }

}
