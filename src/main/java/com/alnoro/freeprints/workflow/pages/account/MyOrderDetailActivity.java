/*
 * Shows the self-service detail page for one order that arrives as a JSON extra, and lets the user
 * track, cancel, reprint, preview or reorder it. onCreate parses the order, picks the shipment for
 * the requested attempt, then builds a primary row (tracking, shipping address cell, change
 * shipping) and a secondary row (cancel, late, contact, details, preview, send, reorder) from the
 * two label arrays, skipping entries the order state does not allow. Each row's click listener
 * gets its array index, and its switch either calls OrderActionHelper directly or calls
 * runOrderAction, which can refresh the order from the order-history API before acting. The order,
 * shipment and readiness flags are shared by all these paths and are overwritten whenever the
 * history refresh finds the order. A reorder sets reorderPending and lastAction;
 * OnSuccessGetPhotos then fills cart items and hands off to proceedToAddress, and onBackPressed
 * discards the cart if a reorder was started.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.NetworkHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.addressbook.AddressCellView;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.ManageAddressActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.ReviewAddressActivity;
import com.alnoro.freeprints.workflow.pages.home.FeedbackQuestionActivity;
import com.alnoro.freeprints.workflow.pages.reviewphoto.ReviewPhotoActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.planetart.fpes.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives loaded photos through OnSuccessGetPhotos, which copies photo data into the
 * matching cart items and then moves on to the address step chosen by lastAction.
 */
public class MyOrderDetailActivity extends FBYActivity implements PhotoLoader.PhotosLoadedListener{

    /**
     * Both orderTitle and orderId are set from order.orderId in onCreate; orderId is the key
     * matched case-insensitively against the history response in runOrderAction.
     */
    private String orderTitle;
	/**
	 * Holds order.dateOrdered, which onResume shows in the book info name label, truncated after
	 * 25 characters.
	 */
	private String bookName;
	private String orderId;

	/**
	 * Item id from the launching intent; getPagesText and findSelectedItem compare it with the id
	 * of each entry in order.items.
	 */
	private String selectedItemId;
	private String coverUrl;
	private String addressId;
	private String albumId;
    private String orderCode;
    private String shipDate;
	/**
	 * Both come from intent extras and default to 0 when missing; together they select the
	 * shipment in onCreate, and productType 5 is the only value that enables the preview link and
	 * cover click.
	 */
	private int productType, attempt;
	/**
	 * Indexed by row position: 0 is tracking and 2 is change shipping. Index 1 holds -1 because
	 * that slot becomes the address cell row, whose label is never set from this array.
	 */
	private int[] primaryButtonLabels = {R.string.TXT_TRACK_MY_ORDER, -1, R.string.TXT_EDIT_SHIPPING};
    /**
     * Indexes 0 to 6 here match the cases of SecondaryButtonListener.onClick, so reordering this
     * array changes which action each label runs.
     */
    private int[] secondaryButtonLabels = {R.string.TXT_CANCEL_MY_ORDER, R.string.TXT_MYORDER_LATE,
            R.string.CONTACT_US_PHOTO_BOOK_PROBLEM, R.string.TXT_ORDER_DETAILS, R.string.TXT_PREVIEW,
            R.string.TXT_SEND_TO_FRIENDS, R.string.TXT_REORDER_PRINTS};
    private LinearLayout buttonContainer;
    private LinearLayout secondaryButtonContainer;
    private LinearLayout coverContainer;
    private LinearLayout bookInfoContainer;
    private LinearLayout bookCoverContainer;
    private TextView previewView;
    private ProgressBar loadingBar;
    private ImageView coverImage;
    private FrameLayout onlineCoverContainer;
    private ProgressDialog progressDialog;
    private Context context;
	private AddressCellView addressCell;
	private static final String logTag = "MyOrderDetailActivity";
    /**
     * Static, so the last computed value is shared across instances; setupCover overwrites it with
     * 40% of the display width.
     */
    private static int coverWidth = 500;
	/**
	 * These flags start from the parsed order in onCreate. isPrintableReady, isAlbumReady and
	 * isReprinted are refreshed from the history response in runOrderAction.
	 */
	private boolean isCancellable = false;
	private boolean isChangeable = false;
	private boolean isReorderable = false;
	private boolean isPrintableReady = false;
	private boolean isAlbumReady = false;
	private boolean isReprinted = false;
	private boolean landscape;
    private long lastUpdate = 0;

	/**
	 * Default instances let onCreate read order and shipment fields even when no order JSON was
	 * passed.
	 */
	private OrderDetails order = new OrderDetails();
	private OrderDetails.ShipInfo shipment = new OrderDetails.ShipInfo();

	/**
	 * Set when a reorder is handed to OrderActionHelper; onBackPressed reads it to record the
	 * change and clear the cart.
	 */
	private boolean reorderPending = false;
	/**
	 * Stores the action code of the last runOrderAction call; proceedToAddress branches on it to
	 * choose the address screen.
	 */
	private int lastAction = -1;

	/**
	 * Runs action 0 (preview), 1 or 3 (reorder) or 2 (reprint for a late order). Preview and
	 * reorder act at once when their readiness flag is already true; otherwise, and always for 2,
	 * a progress dialog is shown and the order history is fetched so the flags are fresh before
	 * the action runs again in onSuccess.
	 */
	private void runOrderAction(final int action) {
		lastAction = action;
		switch (action) {
            case 0:
                // Fast path needs both the printable flag and a non-empty album id; anything else
                // falls through to the server refresh.
                if (isPrintableReady && albumId != null && !albumId.isEmpty()) {
                    openPreview();
                    return;
                } else {
                    showProgress(RegionConfig.getString(R.string.TXT_GETTING_BOOK_DETAILS), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                }
                break;
            case 1:
            case 3:
                // Actions 1 and 3 share the same reorder call; they differ only in lastAction,
                // which later steers proceedToAddress.
                if (isAlbumReady) {
                    reorderPending = true;
                    OrderActionHelper.getInstance().doReorder(this, orderTitle, albumId);
                    return;
                } else {
                    showProgress("", RegionConfig.getString(R.string.DLG_TEXT_REORDER));
                }
                break;
            case 2:
                showProgress(RegionConfig.getString(R.string.TXT_GETTING_HISTORY), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                break;
            default:
                break;
		}

		// Called for every action that did not return early above; the callback captures action,
		// so the switch below replays the same request.
		FreePrintsAPI.getsInstance().orderHistory(Account.getEmail(), new FreePrintsAPI.APICallBack() {
			@Override
			public void onFailed(JSONObject errorResponse) {
				// On failure the progress dialog is closed and the requested action is dropped
				// with no retry.
				Logger2.d(logTag, HttpHelper.kResponseMessage);
                hideProgress();
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
                    hideProgress();

                    // If the response has no orders array, optJSONArray returns null and the loop
                    // throws; the catch below then hides progress.
                    JSONArray orders = response.optJSONArray("orders");
                    for (int i = 0; i < orders.length(); i++) {
                        JSONObject orderJSONObject = (JSONObject) orders.get(i);
                        String id = orderJSONObject.optString("id");
                        // The first order whose id matches wins because of the break; if none
                        // matches, the flags keep their previous values and the switch below still
                        // runs.
                        if (MyOrderDetailActivity.this.orderId != null && MyOrderDetailActivity.this.orderId.equalsIgnoreCase(id)) {
                            isPrintableReady = orderJSONObject.optBoolean("is_printable_ready");
                            isAlbumReady = orderJSONObject.optBoolean("is_album_ready");
                            isReprinted = orderJSONObject.optBoolean("is_reprinted");
                            // A JSON null album_id becomes an empty string, so later isEmpty
                            // checks treat it as missing rather than as the text "null".
                            albumId = !orderJSONObject.isNull("album_id") ? orderJSONObject.optString("album_id", "") : "";
                            order = (OrderDetails) OrderDetails.convertObject(orderJSONObject, "order");
                            if (order != null) {
                                OrderActionHelper.getInstance().setSelectedOrder(order);
                            }
                            // Raw reprint options JSON; case 2 below treats null or the literal
                            // text "[]" as having no reprint options.
                            orderCode = order.reprintsJson;

                            break;
                        }
                    }

                    // Repeats the requested action with the refreshed flags; if they are still not
                    // ready, an explanatory dialog is shown instead.
                    switch (action) {
                        case 0:
                            if (isPrintableReady) {
                                // openPreview still checks the network and the album id before
                                // starting the review screen.
                                openPreview();
                            } else {
                                new AlertDialog.Builder(MyOrderDetailActivity.this)
                                        .setMessage(R.string.DLG_MSG_PREVIEW_NOT_READY)
                                        .setTitle(R.string.DLG_TITLE_PREVIEW_NOT_READY)
                                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }
                            break;
                        case 1:
                        case 3:
                            if(isAlbumReady) {
                                reorderPending = true;
                                OrderActionHelper.getInstance().doReorder(MyOrderDetailActivity.this, orderTitle, albumId);
                            }
                            else
                            {
                                new AlertDialog.Builder(MyOrderDetailActivity.this)
                                        .setTitle(R.string.DLG_TITLE_GENERATE_REORDER)
                                        .setMessage(R.string.DLG_MSG_GENERATE_REORDER)
                                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }
                            break;
                        case 2:
                            // Checks run in a fixed order, and each early exit sends the user to
                            // the compose page: already reprinted or no reprints left, no reprint
                            // options, or not a designated product. Otherwise, exactly one option
                            // reprints it directly, and several open the item picker.
                            if (MyOrderDetailActivity.this.shipment.canReprint) {
                                if (MyOrderDetailActivity.this.isReprinted || (Account.getRemainReprintCount() <= 0)) {
                                    OrderActionHelper.getInstance().forceToComposePage(MyOrderDetailActivity.this, MyOrderDetailActivity.this.orderId, false);
                                    return;
                                }

                                if (orderCode == null || orderCode.equals("[]")) {
                                    OrderActionHelper.getInstance().forceToComposePage(MyOrderDetailActivity.this, MyOrderDetailActivity.this.orderId, false);
                                    return;
                                }

                                if (!order.isDesignatedProduct) {
                                    OrderActionHelper.getInstance().forceToComposePage(MyOrderDetailActivity.this, MyOrderDetailActivity.this.orderId, false);
                                    return;
                                }

                                // With a single option, e.g. reprints holding one entry, its
                                // optionId is passed as a one-element array so no picker is
                                // needed.
                                if (order.reprints.size() == 1) {
                                    OrderActionHelper.getInstance().reprintChangeAddress(MyOrderDetailActivity.this, order.orderId, order.addressId, new String[]{order.reprints.get(0).optionId});
                                    return;
                                }

                                // Passes the full order JSON under "selected_order", the same key
                                // onCreate reads, so the picker can rebuild the order.
                                Bundle extras = new Bundle();
                                extras.putString("selected_order", MyOrderDetailActivity.this.order.orderJson);
                                Intent intent = new Intent(MyOrderDetailActivity.this, ItemPickerActivity.class);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtras(extras);
                                MyOrderDetailActivity.this.startActivity(intent);
                                MyOrderDetailActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                            } else {
                                // When a reprint is not allowed, the ship state picks the message:
                                // not-late shipments show a dialog containing shipDate, late ones
                                // a fixed message, and any other state goes to the compose page.
                                switch (MyOrderDetailActivity.this.shipment.status.shipState) {
                                    case shipped_not_late:
                                        OrderActionHelper.getInstance().showCannotReprintDialog(MyOrderDetailActivity.this, RegionConfig.getString(R.string.DLG_TITLE_REPRINT), String.format(RegionConfig.getString(R.string.DLG_MSG_REPRINT_NOT_LATE), shipDate));
                                        break;
                                    case shipped_late:
                                        OrderActionHelper.getInstance().showCannotReprintDialog(MyOrderDetailActivity.this, RegionConfig.getString(R.string.DLG_TITLE_REPRINT_2), RegionConfig.getString(R.string.DLG_MSG_REPRINT_LATE));
                                        break;
                                    default:
                                        OrderActionHelper.getInstance().forceToComposePage(MyOrderDetailActivity.this, MyOrderDetailActivity.this.orderId, false);
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgress();
                }
			}
		});
	}

    /**
     * Searches every stored address, not just the selectable ones. If the address is not found or
     * the cell is absent, the cell keeps its inflated visibility; setAddress returning false hides
     * it.
     */
    private void loadAddress(String addressId){
        try {
			Address address = Account.getAddressBook().findAddressByIDFromAllAddresses(addressId);
			if(addressCell != null && address != null) {
                addressCell.setCellMode(AddressCellView.CellMode.CELL_SELFSERVICE);
                if(!addressCell.setAddress(address)){
					addressCell.setVisibility(View.GONE);
				}
				else{
					addressCell.setVisibility(View.VISIBLE);
				}
            }
		}
		catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Routes the user after reorder photos are loaded. A signed-in user with addresses goes by
     * lastAction: 1 puts the order's own address on the cart and opens the cart, and 3 opens the
     * new-address form. A signed-in user with no address gets the new-user address form, and a
     * signed-out user goes to sign-in.
     */
    private void proceedToAddress() {
        try {
            Bundle extras = new Bundle();
            if (Account.hasLogin()) {
                if (Account.hasAddress()) {
                    switch (MyOrderDetailActivity.this.lastAction) {
                        case 1:
                            // Selecting by id and reading back getSelected keeps the address book
                            // and cart pointing at the same address object.
                            Account.getAddressBook().setSelected(order.addressId);
                            Address selectedAddr = Account.getAddressBook().getSelected();
                            Cart.getInstance().putShippingAddress(selectedAddr);

                            Intent intent = new Intent();
                            intent.setClass(MyOrderDetailActivity.this, ShoppingCartActivity.class);
                            intent.setAction(ManageAddressActivity.duplicateAction);
                            MyOrderDetailActivity.this.startActivity(intent);
                            break;
                        case 3:
                            Intent intent1 = new Intent();
                            intent1.setClass(MyOrderDetailActivity.this, EditAddressActivity.class);
                            intent1.setAction(EditAddressActivity.selfServiceReorderNewAddressAction);
                            MyOrderDetailActivity.this.startActivity(intent1);
                            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                            return;
                        // Any other lastAction, such as 0 or 2, ends here without opening a
                        // screen.
                        default:
                            return;
                    }
                }
                else {
                    Intent intent = new Intent();
                    intent.setClass(MyOrderDetailActivity.this, EditAddressActivity.class);
                    intent.putExtra("isReorder", true);
                    intent.setAction(EditAddressActivity.newUserAction);
                    MyOrderDetailActivity.this.startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    return;
                }
            } else {
                extras.putInt("SelectPage", 1);
                Intent intent = new Intent(MyOrderDetailActivity.this, SigninActivity.class);
                // The forward target is the class name without the package prefix, e.g.
                // com.alnoro.freeprints.workflow.pages.addressbook.ReviewAddressActivity becomes
                // workflow.pages.addressbook.ReviewAddressActivity.
                intent.putExtra("ForwardPage",
                        ReviewAddressActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                MyOrderDetailActivity.this.startActivity(intent);
            }

            // Reached only by the cart path and the sign-in path; the other branches return after
            // their own fade transition.
            MyOrderDetailActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            // Failures are reported and swallowed, so the user stays on this page.
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * Makes the cover container as wide as the display and narrows the button containers by 20 dp
     * converted to pixels; for example, a 1080-pixel display where 20 dp is 60 pixels gives
     * buttons 1020 pixels.
     */
    private void resizeLayouts(int imageWidth) {
        DisplayMetrics det = AndroidUtils.getDisplayMetrics(MyOrderDetailActivity.this);
        // The cast requires coverContainer's parent in the layout to be a FrameLayout, or this
        // throws ClassCastException.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) coverContainer.getLayoutParams();
        lp.width = det.widthPixels;
        coverContainer.setLayoutParams(lp);
        ViewGroup.LayoutParams llp = buttonContainer.getLayoutParams();
        llp.width = det.widthPixels - AndroidUtils.dipToPixels(20);
        buttonContainer.setLayoutParams(llp);
        secondaryButtonContainer.getLayoutParams().width = det.widthPixels - AndroidUtils.dipToPixels(20);
        secondaryButtonContainer.setLayoutParams(llp);
    }

    /**
     * Shown when a preview is asked for without an album id; it cannot be dismissed with back,
     * only with OK.
     */
    private void showReviewPhotoDialog() {
        new AlertDialog.Builder(MyOrderDetailActivity.this)
                .setTitle(R.string.Review_Photo_Dialog_Title)
                .setMessage(R.string.Review_Photo_Dialog_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.TXT_OK, null)
                .create().show();
    }

    /**
     * Returns the title of the item whose id equals selectedItemId, or null when there is no order
     * or no match; onResume puts this text in the pages label.
     */
    private String getPagesText() {
		// pages line
        if (order != null) {
            for (OrderDetails.ItemInfo itemInfo : order.items) {
                if (itemInfo.id.equals(selectedItemId)) {
                    return itemInfo.title;
                }
            }
		}

		return null;
	}

    /**
     * Same search as getPagesText but returns the item itself; onCreate uses it for the shipment
     * state and the cancel-button check.
     */
    private OrderDetails.ItemInfo findSelectedItem() {
        if (order != null) {
            for (OrderDetails.ItemInfo itemInfo : order.items) {
                if (itemInfo.id.equals(selectedItemId)) {
                    return itemInfo;
                }
            }
        }

        return null;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selfservice_order_detail);
    	try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setTitle(R.string.ORDER_NUMBER);
            }
    	}catch (Exception e){}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			productType = extras.getInt("selected_product_type_id");
			selectedItemId = extras.getString("selected_item_id");
			attempt = extras.getInt("selected_attempt");

			String orderJson = extras.getString("selected_order");

            // A missing or empty order string leaves the default OrderDetails in place, and a
            // parse error keeps it too, because the assignment never happens.
            if (!TextUtils.isEmpty(orderJson)) {
                try {
                    order = (OrderDetails) OrderDetails.convertObject(new JSONObject(orderJson), "order");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (order != null) {
                OrderDetails.ItemInfo itemInfo = findSelectedItem();
                // Picks the shipment for this product type and attempt; when no item matches, the
                // fixed state value 16 is passed instead of an item state.
                shipment = OrderDetails.getShipforAttempt(productType, attempt, (itemInfo != null ? itemInfo.state : 16), order.shipments);

                orderTitle = order.orderId;
                setTitle(orderTitle);
                bookName = order.dateOrdered;
                orderId = order.orderId;
                coverUrl = order.previewUrl;
                addressId = order.addressId;
                isCancellable = order.canCancel;
                isChangeable = order.canChangeAddress;
                isReorderable = order.ipsDone;
                albumId = order.albumId;
                isPrintableReady = order.printableReady;
                isAlbumReady = order.albumReady;
                isReprinted = order.isReprinted;
                orderCode = order.reprintsJson;

                // Delivery text of the chosen shipment; the not-late reprint dialog formats it
                // into its message.
                shipDate = shipment.delivered;
            }
		}

    	// Kept for the progress dialog, the network check and the shared menu handler.
    	context = this;

        buttonContainer = (LinearLayout)findViewById(R.id.container_btns);
        coverContainer = (LinearLayout)findViewById(R.id.container_cover);
        bookInfoContainer = (LinearLayout)findViewById(R.id.bookinfo);
        bookCoverContainer = (LinearLayout)findViewById(R.id.bookcover);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        onlineCoverContainer = (FrameLayout) findViewById(R.id.bookcoveronline);

        previewView = (TextView) findViewById(R.id.tv_preview);
        if (previewView != null) {
            previewView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Repeats the visibility rule so the link only triggers a preview for product
                    // type 5 with a non-empty album id.
                    if (productType != 5 || TextUtils.isEmpty(albumId)) {
                        return;
                    }

                    runOrderAction(0);
                }
            });
            previewView.setVisibility((productType == 5 && !TextUtils.isEmpty(albumId)) ? View.VISIBLE : View.INVISIBLE);
        }

        LayoutInflater oInflator = LayoutInflater.from(this);
        for (int x = 0; x < primaryButtonLabels.length; x++) {
            // Tracking is skipped when the shipment has no tracking numbers or is dormant; the
            // change-shipping row is skipped when the helper says so.
            if ((x == 0) && (shipment.trackingNos.size() == 0 || (shipment.status.shipState == OrderDetails.ShipStateType.shipped_dormant))) continue;
            if ((x == 2) && !OrderActionHelper.getInstance().showChangeAddressButton(order)) continue;

            LinearLayout childView = null;
            // Rows 0 and 2 are plain text rows; row 1 falls to the else branch and becomes the
            // address cell row.
            if (x == 0 || x == 2) {
                childView = (LinearLayout) oInflator.inflate(R.layout.photobook_contact_us_item, buttonContainer, false);
                if (childView.findViewById(R.id.contactUsQuestionIcon) != null) {
                    childView.findViewById(R.id.contactUsQuestionIcon).setVisibility(View.GONE);
                }
                TextView tvRow = (TextView) childView.findViewById(R.id.contactUsQuestionText);
                int colorRow = PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color);
                tvRow.setTextColor(colorRow);

                LinearLayout.LayoutParams rowlp = (LinearLayout.LayoutParams) tvRow.getLayoutParams();
                rowlp.leftMargin = AndroidUtils.dipToPixels(15);

                // The listener gets the array index, so PrimaryButtonListener's cases 0 and 2 line
                // up with these labels; the address row gets no listener.
                childView.setOnClickListener(new MyOrderDetailActivity.PrimaryButtonListener(x));
                tvRow.setText(primaryButtonLabels[x]);
            } else {
                childView = (LinearLayout) oInflator.inflate(R.layout.change_shipping_address_item, buttonContainer, false);
                // The tag lets the background pass below find the address row and give it its own
                // drawables.
                childView.setTag(shippingTag);

                if (childView.findViewById(R.id.contactUsQuestionIcon) != null) {
                    childView.findViewById(R.id.contactUsQuestionIcon).setVisibility(View.GONE);
                }
                TextView tvRow = (TextView) childView.findViewById(R.id.contactUsQuestionText);
                int colorRow = PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color);
                tvRow.setTextColor(colorRow);

                addressCell = (AddressCellView) childView.findViewById(R.id.address_cell);
                // addressCell must be assigned from this inflated row before loadAddress, which
                // writes into it.
                loadAddress(addressId);

                LinearLayout.LayoutParams rowlp = (LinearLayout.LayoutParams) tvRow.getLayoutParams();
                rowlp.leftMargin = AndroidUtils.dipToPixels(15);
                rowlp.topMargin = AndroidUtils.dipToPixels(10);
                tvRow.setLayoutParams(rowlp);

                rowlp = (LinearLayout.LayoutParams) addressCell.getLayoutParams();
                rowlp.leftMargin = AndroidUtils.dipToPixels(4);
                rowlp.bottomMargin = AndroidUtils.dipToPixels(10);
                rowlp.topMargin = AndroidUtils.dipToPixels(10);
                addressCell.setLayoutParams(rowlp);

                childView.findViewById(R.id.contactUsQuestionArrow).setVisibility(View.GONE);
                // The address row shows only the cell; its label and arrow are hidden.
                tvRow.setVisibility(View.GONE);
            }

            buttonContainer.addView(childView);
        }

        // With no rows the container is hidden, with one row that row gets a single background,
        // and with more rows the first and last get top and bottom drawables.
        if (buttonContainer.getChildCount() == 0) {
            buttonContainer.setVisibility(View.GONE);
        } else if (buttonContainer.getChildCount() == 1) {
            buttonContainer.setBackgroundResource(0);
            buttonContainer.getChildAt(0).setBackgroundResource(R.drawable.order_detail_holo_light);
        } else {
            // For three rows, row 0 gets the gray top and row 2 the gray bottom, and row 1 keeps
            // its inflated background unless it carries the shipping tag.
            for(int i = 0; i< buttonContainer.getChildCount(); ++i) {
                if(i == 0) {
                    buttonContainer.getChildAt(0).setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
                }
                else if(i == buttonContainer.getChildCount()-1) {
                    buttonContainer.getChildAt(buttonContainer.getChildCount()-1).setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
                }

                Object tag = buttonContainer.getChildAt(i).getTag();
                if(tag != null) {
                    String shippingTagName = tag.toString();
                    if(shippingTagName.equals(shippingTag)) {
                        // The address row replaces the generic drawables: its own top or bottom
                        // drawable at either end, plain white in the middle.
                        if(i == 0 && (buttonContainer.getChildCount() != 1)) {
                            buttonContainer.getChildAt(i).setBackgroundResource(R.drawable.btn_order_detail_holo_light);
                        }
                        else if(i == buttonContainer.getChildCount()-1) {
                            buttonContainer.getChildAt(i).setBackgroundResource(R.drawable.btn_order_detail_holo_light_bottom);
                        }
                        else {
                            buttonContainer.getChildAt(i).setBackgroundResource(R.color.clrWhite);
                        }
                    }
                }
            }
        }

        secondaryButtonContainer = (LinearLayout)findViewById(R.id.container_btns2);
        for (int x = 0; x < secondaryButtonLabels.length; x++) {
            // Row filters: 0 follows the helper's cancel rule, 1 needs a shipped order that is not
            // dormant, and 2 needs a shipped order.
            if ((x == 0) && !OrderActionHelper.getInstance().showCancelButton(order, findSelectedItem(), shipment)) continue;
            if ((x == 1) && ((order.orderState != OrderDetails.OrderStateType.shipped) || (shipment.status.shipState == OrderDetails.ShipStateType.shipped_dormant))) continue;
            if ((x == 2) && ((order.orderState != OrderDetails.OrderStateType.shipped))) continue;

            // Row 3 (order details) is never filtered; 4 needs the helper's preview rule, and 5
            // and 6 both need its reorder rule.
            if (x != 3) {
                if ((x == 4) && !OrderActionHelper.getInstance().showPreviewButton(order, productType)) continue;
                if ((x == 5) && !OrderActionHelper.getInstance().showReOrderButton(order, productType)) continue;
                if ((x == 6) && !OrderActionHelper.getInstance().showReOrderButton(order, productType)) continue;
            }

            LinearLayout childView = (LinearLayout)oInflator.inflate(R.layout.photobook_contact_us_item, secondaryButtonContainer, false);
            if (childView.findViewById(R.id.contactUsQuestionIcon) != null) {
                childView.findViewById(R.id.contactUsQuestionIcon).setVisibility(View.GONE);
            }
            TextView tvRow = (TextView)childView.findViewById(R.id.contactUsQuestionText);
            int colorRow = PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color);
            tvRow.setTextColor(colorRow);

            LinearLayout.LayoutParams rowlp = (LinearLayout.LayoutParams)tvRow.getLayoutParams();
            rowlp.leftMargin = AndroidUtils.dipToPixels(15);

            // The index passed here matches the cases of SecondaryButtonListener, whatever rows
            // were skipped.
            childView.setOnClickListener(new MyOrderDetailActivity.SecondaryButtonListener(x));
            tvRow.setText(secondaryButtonLabels[x]);

            // The late row keeps its original label only when the shipment is very late; otherwise
            // it shows the plain order-late text.
            if ((x == 1) && (shipment.status.shipState != OrderDetails.ShipStateType.shipped_very_late)) {
                tvRow.setText(RegionConfig.getString(R.string.CONTACT_US_ORDER_LATE));
            }
            secondaryButtonContainer.addView(childView);
        }

        // A single row gets the rounded rectangle; with several, only the first and last are
        // restyled.
        if (secondaryButtonContainer.getChildCount() == 1) {
            secondaryButtonContainer.getChildAt(0).setBackgroundResource(R.drawable.bg_round_rectangle);
        }
        else {
            for(int i = 0; i< secondaryButtonContainer.getChildCount(); ++i) {
                if(i == 0) {
                    secondaryButtonContainer.getChildAt(0).setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
                }
                else if(i == secondaryButtonContainer.getChildCount()-1) {
                    secondaryButtonContainer.getChildAt(secondaryButtonContainer.getChildCount()-1).setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
                }
            }
        }

        TextView tvShipTime = (TextView)findViewById(R.id.tv_shipping_time_lbl);
        TextView tvArriveTime = (TextView)findViewById(R.id.tv_arrive_time_lbl);
        // The status text always shows, while the arrival label is hidden when the status has no
        // date text.
        OrderDetails.StatusDisplay status = shipment.status;
		tvShipTime.setText(status.statusText);
		if (status.dateText == null) {
			tvArriveTime.setVisibility(View.GONE);
		} else {
			tvArriveTime.setVisibility(View.VISIBLE);
			tvArriveTime.setText(status.dateText);
		}

        // Called last because it needs coverUrl, albumId, productType and the containers found
        // above.
        setupCover();
	}

    /**
     * Lazily creates one dialog and reuses it, changing its title and message on each call;
     * failures to show are logged, not thrown.
     */
    public void showProgress(String title, String message) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception ex) {
            ErrorReporter.error(ex.toString());
        }
    }

    /**
     * Skips dismissal while the activity is finishing; a null dialog means nothing was shown.
     */
    public void hideProgress() {
        try {
			if(isFinishing()) return;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ErrorReporter.error(ex.toString());
        }
    }

    @Override
	protected void onResume() {
		 TrackerHelper.sendTaplyticsView(this, "MyBook-HistoryItem");
    	TextView textview = (TextView) findViewById(R.id.bookinfo_name);
        if (textview != null) {
            if (bookName == null || bookName.isEmpty()) {
                textview.setVisibility(View.GONE);
    		}
    		else {
                textview.setVisibility(View.VISIBLE);
                String displayName = bookName;
                // Truncation example: a 30-character name shows as its first 25 characters plus
                // "...", 28 characters in all.
                if (bookName.length() > 25) {
                    //truncate
                    displayName = String.format("%s...", bookName.substring(0, 25));
                }
                textview.setText(displayName);
                textview.forceLayout();
                textview.postInvalidate();
            }
        }


		textview = (TextView) findViewById(R.id.bookinfo_pages);
        if (textview != null) {
            textview.setVisibility(View.VISIBLE);
            // A null pages text leaves the label visible but empty.
            textview.setText(getPagesText());
        }

		LinearLayout layout = (LinearLayout) findViewById(R.id.bookinfo);
		layout.forceLayout();
		layout.postInvalidate();


        super.onResume();
	}
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();

		if (reorderPending) {
			reorderPending = false;
			CartChangeTracker tracker = CartChangeTracker.getInstance();
			tracker.saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_REORDER);
			PurpleRainApp.getLastInstance().ClearCartItems(PurpleRainApp.CartClearReason.Default);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        else{
            NavigationHelper.CommangMenuOperation(context, MyOrderDetailActivity.this, 0, item);
        }

        return true;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            Logger2.d(logTag, "onConfigurationChanged--->Landscape!");
        else
        	Logger2.d(logTag, "onConfigurationChanged--->portrait!");
        
        landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? true : false;
    }

    /****** setup views ******/

    private void setupCover() {

        // Both orientations give 40% of the display width, e.g. 1080 pixels gives 432; the result
        // is stored in coverWidth and passed to resizeLayouts.
        int cw;
        DisplayMetrics dm = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        landscape = dm.widthPixels > dm.heightPixels;
        if(landscape)
        {
            cw=(int)(dm.widthPixels*0.4f);
            coverWidth=cw;
        }
        else {
            cw = (int) (dm.widthPixels * 0.4f);
            coverWidth= cw;
        }

        resizeLayouts(cw);

        // When a cover URL exists, the local book cover block is hidden in favour of the online
        // cover image.
        if (coverUrl!=null)
            bookCoverContainer.setVisibility(View.GONE);

        loadingBar = (ProgressBar) findViewById(R.id.loading);
        // A new ImageView is made on every call; clearCoverView only removes the first child that
        // is a ViewGroup before the new image is added.
        coverImage = new ImageView(this);

        coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        if (onlineCoverContainer != null) {
            clearCoverView();
        }

        if (previewView != null) {
            previewView.setVisibility((productType == 5 && !TextUtils.isEmpty(albumId)) ? View.VISIBLE : View.INVISIBLE);
        }
        
        if (onlineCoverContainer != null) {
            onlineCoverContainer.addView(coverImage);
        }

        // Only product type 5 makes the cover clickable, and a click runs the same preview action
        // as the preview link.
        if (productType == 5) {
            coverImage.setClickable(true);
            coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runOrderAction(0);
                }
            });
        }

        // One-shot listener: after the first layout it centres the loading bar at wrap-content
        // size, then removes itself, using the older method name below Jelly Bean.
        if (loadingBar != null) {
            ViewTreeObserver vto_im = loadingBar.getViewTreeObserver();
            vto_im.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
                public void onGlobalLayout() {
                    if(loadingBar != null) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) loadingBar.getLayoutParams();
                        lp.gravity = Gravity.CENTER;
                        lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                        loadingBar.setLayoutParams(lp);
                    }

					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						loadingBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						loadingBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
                }
            });
        }

        if (onlineCoverContainer != null) {
            onlineCoverContainer.setVisibility(View.VISIBLE);
        }

        // The image stays hidden until loading completes; the spinner shows while loading and
        // hides on success or failure, so a failed load leaves no image visible.
        if (coverUrl != null) {
            coverImage.setVisibility(View.GONE);
            coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageDownloader.Scheme.ofUri(coverUrl);
            ImageLoader.getInstance().displayImage(coverUrl, coverImage, PurpleRainApp.getThumbnailDisplayOptions(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            loadingBar.setVisibility(View.VISIBLE);
                            ((ImageView)view).setImageBitmap(null);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            loadingBar.setVisibility(View.GONE);
                            view.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            loadingBar.setVisibility(View.GONE);
                        }
                    });
        } else {
            // With no cover URL there is nothing to wait for, so the spinner is hidden at once.
            loadingBar.setVisibility(View.GONE);
        }

        // The print cover block is hidden in every case.
        findViewById(R.id.printCovercontainer).setVisibility(View.GONE);
    }
    
    /****** context menus and dialogs ******/

    private String shippingTag = "shipping_tag";

	/**
	 * Handles clicks on the tracking row (index 0) and the change-shipping row (index 2); other
	 * indexes do nothing.
	 */
	public class PrimaryButtonListener implements View.OnClickListener {
		private int position = 0;
		public PrimaryButtonListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
            Logger2.d(logTag, "onClick: " + position);
            switch (position) {
                case 0:
					// One tracking number opens tracking directly; several open a context menu,
					// which onCreateContextMenu builds with one entry per number.
					if (shipment.trackingNos.size() == 1) {
						OrderActionHelper.getInstance().forceToTrackOrder(MyOrderDetailActivity.this, shipment.trackingNos.get(0),
                                orderId);
                    } else if (shipment.trackingNos.size() > 1) {
						registerForContextMenu(v);
						v.showContextMenu();
					}
					break;
                case 2:
                    // Change-address checks run in order: reprinted, address change not allowed or
                    // not a designated product all go to the compose page. Then the order state
                    // decides between changing the address and the compose page.
                    if (MyOrderDetailActivity.this.isReprinted) {
                        OrderActionHelper.getInstance().forceToComposePage(MyOrderDetailActivity.this, MyOrderDetailActivity.this.orderId);
                        return;
                    } else {
                        if (!order.canChangeAddress) {
                            OrderActionHelper.getInstance().forceToComposePage(MyOrderDetailActivity.this, orderId);
                            return;
                        }

                        if (!order.isDesignatedProduct) {
                            OrderActionHelper.getInstance().forceToComposePage(MyOrderDetailActivity.this, orderId);
                            return;
                        }

                        switch (order.orderState) {
                            case auto_sending:
                                OrderActionHelper.getInstance().changeAddress(MyOrderDetailActivity.this, MyOrderDetailActivity.this.orderId, MyOrderDetailActivity.this.addressId);
                                break;
                            // A printing order changes its address only with a designated vendor;
                            // otherwise it falls through to the compose page.
                            case printing:
                                if (order.isDesignatedVendor) {
                                    OrderActionHelper.getInstance().changeAddress(MyOrderDetailActivity.this, MyOrderDetailActivity.this.orderId, MyOrderDetailActivity.this.addressId);
                                    break;
                                }
                            default:
                                OrderActionHelper.getInstance().forceToComposePage(MyOrderDetailActivity.this, MyOrderDetailActivity.this.orderId);
                                break;
                        }
                    }
					break;
			}
			// Registration lasts only for this click so long-pressing the row does not open the
			// tracking menu; the early returns in case 2 skip this, but that case never registers.
			unregisterForContextMenu(v);
		}
	}

	/**
	 * Handles clicks on the secondary rows; each case matches the same index in
	 * secondaryButtonLabels.
	 */
	public class SecondaryButtonListener implements View.OnClickListener {
		private int position = 0;
		public SecondaryButtonListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
            Logger2.d(logTag, "onClick: " + position);
            switch (position) {
                case 0:
                    // Cancel rules: reprinted orders cannot be cancelled. For designated products
                    // a shipped order gets the shipped dialog, printing with a designated vendor
                    // and auto-sending orders are cancelled, and any other state goes to the
                    // compose page.
                    if (MyOrderDetailActivity.this.isReprinted) {
                        OrderActionHelper.getInstance().showCannotCancelDialog(MyOrderDetailActivity.this, MyOrderDetailActivity.this.orderId);
                    } else {
                        if (order.isDesignatedProduct) {
                            switch (order.orderState) {
                                case shipped:
                                    OrderActionHelper.getInstance().showCannotCancelShippedDialog(MyOrderDetailActivity.this, orderId);
                                    break;
                                // Printing without a designated vendor shows the cannot-cancel
                                // dialog; with one it falls through to the cancel call.
                                case printing:
                                    if (!order.isDesignatedVendor) {
                                        OrderActionHelper.getInstance().showCannotCancelDialog(MyOrderDetailActivity.this, orderId);
                                        return;
                                    }
                                case auto_sending:
                                    OrderActionHelper.getInstance().cancelOrder(MyOrderDetailActivity.this, MyOrderDetailActivity.this.orderId);
                                    break;
                                default:
                                    OrderActionHelper.getInstance().forceToComposePage(MyOrderDetailActivity.this, orderId);
                            }
                        } else {
                            // Non-designated products are never cancelled here: auto-sending and
                            // printing get one dialog, and every other state gets the shipped
                            // dialog.
                            if ((order.orderState == OrderDetails.OrderStateType.auto_sending) || (order.orderState == OrderDetails.OrderStateType.printing)) {
                                OrderActionHelper.getInstance().showCannotCancelDialog(MyOrderDetailActivity.this, MyOrderDetailActivity.this.orderId);
                            } else {
                                OrderActionHelper.getInstance().showCannotCancelShippedDialog(MyOrderDetailActivity.this, orderId);
                            }
                        }
                    }
					break;
                case 1:
                    // The late row runs the reprint flow, which always refreshes the order first.
                    runOrderAction(2);
                    return;
                case 2:
                    // Opens the feedback form with a fixed title, subject, priority and type so
                    // the request is filed against this order.
                    Intent intentFBY = new Intent(MyOrderDetailActivity.this, FeedbackQuestionActivity.class);
                    intentFBY.putExtra("title", RegionConfig.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
                    intentFBY.putExtra("priority", "High");
                    intentFBY.putExtra("subject", RegionConfig.getString(R.string.TXT_ORDER_CHANGE));
                    intentFBY.putExtra("type", "Other");
                    intentFBY.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intentFBY);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    return;
                case 3:
                    // Opens the order summary with the tracking button hidden, marked as coming
                    // from self-service.
                    Intent intent = new Intent(MyOrderDetailActivity.this, OrderSummaryActivity.class);
                    intent.putExtra("orderId", orderId);
                    intent.putExtra("bookName", bookName);
                    intent.putExtra("fromSelfService", true);
                    intent.putExtra("HIDE_TRACK_BTN", true);

                    startActivity(intent);
                    return;
                case 4:
                    if (productType == 5) {
                        runOrderAction(0);
                    }
                    break;
                // Both reorder rows start the same reorder; 5 records action 3, so
                // proceedToAddress opens the new-address form, while 6 records action 1 and goes
                // to the cart with the order's address.
                case 5:
                    runOrderAction(3);
                    break;
                case 6:
                    runOrderAction(1);
                    break;
            }
        }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
        String trackingNo = shipment.trackingNos.get(index);
        OrderActionHelper.getInstance().forceToTrackOrder(this, trackingNo, orderId);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Select tracking number
		menu.setHeaderTitle(R.string.TXT_TRACK_MY_ORDER);
		// Labels are numbered from 1 while the item ids are the zero-based list indexes.
		for (int i = 0; i < shipment.trackingNos.size(); i++) {
			menu.add(0, i, 0, "Track Package " + String.valueOf(i + 1));
		}
	}

    /**
     * Without a network connection the helper shows its alert and nothing opens; an empty album id
     * shows the explanatory dialog instead of the review screen.
     */
    private void openPreview() {
        if (!NetworkHelper.checkNetworkAvailableAndAlert(context)) {
            return;
        }

        if (albumId==null || albumId.isEmpty()) {
			showReviewPhotoDialog();
		} else {
			Intent intent = new Intent(this, ReviewPhotoActivity.class);
			intent.putExtra("album_id", albumId);
			startActivity(intent);
		}
    }
    
    @Override
	public void OnSuccessGetPhotos(HashMap<String, Photo> photos) {
 
    	if (photos == null || photos.size() <= 0) {
    		Logger2.e(logTag, "OnSuccessGetPhotos--->error! photos==null!");
    	}
    	List<Cart.CartItem> items = Cart.getInstance().getItems();
    	
        for (int i = 0; i < items.size(); ++i) {
            Cart.CartItem cartItem = items.get(i);
            String itemID = cartItem.getItemID();
            Photo photo = (photos != null) ? photos.get(itemID) : null;
            if (photo == null) continue;

            cartItem.setUri(photo.path, itemID);
            cartItem.setPreview(photo.lowResPath);
            cartItem.setWidthHeight(photo.width, photo.height);
        }
        OrderActionHelper.getInstance().dismissDialog();
        proceedToAddress();
    }

    /**
     * Removes only the first child that is a ViewGroup and stops; the break also avoids iterating
     * while removal shifts the child indexes.
     */
    private void clearCoverView() {
        for(int i=0; i<onlineCoverContainer.getChildCount(); i++) {
            if(onlineCoverContainer.getChildAt(i) instanceof ViewGroup) {
                onlineCoverContainer.removeView(onlineCoverContainer.getChildAt(i));
                break;
            }
        }
    }
}
