/*
 * Shows the shopping cart screen: it turns Cart contents into display rows, lets the user toggle
 * upsell options, and keeps the shipping, tax, discount and total labels in step with server price
 * responses. Each refresh goes through updateOrder, which rebuilds orderSummary locally from Cart
 * and RemoteConfig single prices and then calls forceUpdatePrice. That asks a new
 * PriceQueryController for a server calculation, with this fragment as listener. The response is
 * parsed into orderSummary by setupOrderInfoViaResponse and applied by afterQueryOrderInfo and
 * onOrderLoaded, which save upsell results to Cart and may switch the shipping method and query
 * again; otherwise they call update to redraw. hold disables the continue controls and upsell
 * switches while a request is in flight, and continueOperation moves on to payment or sign-in once
 * prices are current and uploads are done.
 */
package com.alnoro.freeprints.workflow.pages.shoppingcart;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.SizeTypeController.SizeTypeDescription;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.FontHelper;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.PromoOverlayDialog;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.PriceQueryController;
import com.alnoro.freeprints.utilities.networking.PromoCodeCoordinator;
import com.alnoro.freeprints.utilities.networking.UploadController;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.ManageAddressActivity;
import com.alnoro.freeprints.workflow.pages.home.OverlayInfoDialog;
import com.alnoro.freeprints.workflow.pages.home.OverlayInfoDialog2;
import com.alnoro.freeprints.workflow.pages.payment.IForceUpdatePrice;
import com.alnoro.freeprints.workflow.pages.payment.PaymentActivity;
import com.alnoro.freeprints.workflow.pages.payment.PromoCodeDialog;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.freeprints.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements AskPriceListener to receive the price query callbacks, and IForceUpdatePrice so
 * PromoCodeDialog can trigger a refresh through forceUpdatePrice. The DefaultLocale lint is
 * suppressed because String.format and toUpperCase are called here with the default locale.
 */
@SuppressLint("DefaultLocale")
public class ShoppingCartFragment extends BaseFragment implements PriceQueryController.AskPriceListener, IForceUpdatePrice {
    /**
     * Created, disabled, in onCreateOptionsMenu only when the cart has items, so hold and
     * forceUpdatePriceRecalculate null-check it before toggling.
     */
    protected MenuItem continueMenuItem;
    /**
     * Rebuilt locally by rebuildOrderSummary, overwritten from the server by
     * setupOrderInfoViaResponse, read by update, and handed whole to PaymentActivity and
     * PromoCodeDialog as a serializable extra.
     */
    protected CartOrderSummary orderSummary = new CartOrderSummary();
    /**
     * order price recalculation delegate
     */
    private PriceQueryController priceRequester;
    /**
     * promo code strategy
     */
    private PromoCodeCoordinator promoCodeStrategy;

    //container
    protected LinearLayout cartTopLayout;
    /**
     * The tappable continue frame; its id is btnContinue, which hold also enables and disables
     * through getView lookups.
     */
    protected FrameLayout continueLayout;
    protected Button continueButton;

    //address info;
    protected TextView nameView;
    protected TextView addressView;
    protected ImageView editAddressImage;

    /**
     * promo code container
     */
    protected ViewGroup promoCodeContainer;

    private ImageView lockImage;
    private TextView continueLabel;


    /**
     * upsell container
     */
    protected LinearLayout upsellLayout;

    /**
     * Shipping Handling price
     */
    protected TextView shippingHandleView;
    /**
     * Empty shopping cart subtotal label
     */
    protected TextView noProductsSubtotalView;
    /**
     * Shipping days text
     */
    protected TextView upgradeTextView;
    /**
     * Set when the price needs a refresh before continuing
     */
    private boolean pendingRefresh = false;
    /**
     * promo code title text view
     */
    protected TextView promoCodeView;
    /**
     * promo code title text color
     */
    private int defaultTextColor;
    /**
     * Payment - tax layout
     */
    private LinearLayout taxLayout;
    /**
     * tax
     */
    private TextView taxView;
    /**
     * Map for upsell item views
     */
    private HashMap<String, LinearLayout> upsellViews = new HashMap<String, LinearLayout>();
    /**
     * Map for upsell group header views
     */
    private HashMap<String, LinearLayout> upsellGroupHeaders = new HashMap<String, LinearLayout>();
    /**
     * Regular Type Face
     */
    private Typeface regularTypeface = null;

    /**
     * Light Type Face
     */
    private Typeface lightTypeface = null;


    /**
     * container for every single item in shopping cart
     */

    private HashMap<String, LinearLayout> itemRows = new HashMap<String, LinearLayout>();
    /**
     * All available size types. The sequence of this list determines the sequence in product display.
     */
    private final List<SizeTypeDescription> sizeTypeDescriptions = SizeTypeController.sharedController().getSizeTypeDescriptions();

    /**
     * Stored by setMode, which also invalidates the options menu.
     */
    private ManageAddressActivity.Mode addressMode = ManageAddressActivity.Mode.ACTION_NORMAL;
    private boolean promoCodeShown = false;
    /**
     * Filled from the upgrade_matte_finish upsell in setupOrderInfoViaResponse and read in
     * onOrderLoaded to decide whether to show the one-time return-customer alert.
     */
    private ReturnCustomerAlert returnCustomerAlert = new ReturnCustomerAlert();

    /**
     * Tap counter and window start for the subtitle gesture set up in onActivityCreated.
     */
    private int backTapCount = 0;
    private long lastTapTime = 0;


    /**
     * Holds the alert title and message taken from the matte-finish upsell. hasReturnCustomerInfo
     * is true when at least one of the two texts is non-empty.
     */
    private class ReturnCustomerAlert {
        String returnCustomerMessage;
        String returnCustomerTitle;
        boolean hasReturnCustomerInfo;
    }


    /**
     * Assumes the fragment view exists and the id names a TextView. Unlike setTextByIdSafe, it
     * does not catch a missing view.
     */
    private void setTextById(int id, String text) {
        ((TextView) getView().findViewById(id)).setText(text);
    }

    private void setVisibilityById(int id, boolean shown) {
        getView().findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
    }


    /**
     * Keys are a size type, "Free" plus the free size type, or a gift box size type. When a row
     * for the key already exists, it is rebound in place and no new view is inflated; a key mapped
     * to a null row is skipped.
     */
    private void addCartItemRow(int count, String sizeType, String key, String title, String cost, String total, String orginitemamount, String discountiemamount) {
        if (itemRows.containsKey(key)) {
            LinearLayout row = itemRows.get(key);
            if (row != null) {
                bindCartItemRow(row, count, sizeType, title, cost, total, orginitemamount, discountiemamount);
            }
            return;
        }

        // Container for all item rows. rebuildOrderSummary empties it and clears itemRows first,
        // so during a rebuild every row is inflated afresh here.
        LinearLayout itemRow = getView().findViewById(R.id.cart_items_datail);
        // Inflated without a parent, so the row has no layout params until it is added below.
        LinearLayout commonItemlayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.common_cart_item_linearlayout, null);

        // Adding the row to the LinearLayout before reading its params makes the parent assign
        // default LinearLayout params, which the cast below relies on.
        itemRow.addView(commonItemlayout);
        // Screen density is read so that the fixed 15 dp side margins scale. At density 2.0, for
        // example, each margin becomes 30 px.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) commonItemlayout.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // 转换dp为px
        params.leftMargin = (int) (15 * metrics.density);
        params.rightMargin = (int) (15 * metrics.density);
        commonItemlayout.setLayoutParams(params);


        // Bind before storing, so a row in itemRows has been filled at least once.
        bindCartItemRow(commonItemlayout, count, sizeType, title, cost, total, orginitemamount, discountiemamount);
        itemRows.put(key, commonItemlayout);

    }


    /**
     * Fills one item row. Child views that the layout lacks are skipped, and the row is made
     * visible at the end because update hides stale rows with GONE instead of removing them.
     */
    private void bindCartItemRow(LinearLayout cartRowView, int count, String sizeType, String title, String cost, String total, String orginitemamount, String discountiemamount) {
        if (cartRowView == null) {
            return;
        }

        TextView countView = cartRowView.findViewById(R.id.lbCommonCount);
        if (countView != null) {
            countView.setText(String.valueOf(count));
        }


        TextView titleView = cartRowView.findViewById(R.id.lblCommonSizeTitle);
        if (titleView != null) {
            // Size titles are multi-line strings; the row shows them on one line by replacing each
            // newline with a space.
            titleView.setText(title.replace("\n", " "));

        }
        TextView tvCommonPrice = cartRowView.findViewById(R.id.lblCommonPrice);
        if (tvCommonPrice != null) {
            tvCommonPrice.setText(cost);
            // A unit price that equals the localized FREE text, ignoring case, is drawn in the
            // cart's red text color.
            if (cost.compareToIgnoreCase(PurpleRainApp.getLastInstance().getResources().getString(R.string.strFREE)) == 0) {
                tvCommonPrice.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.shopping_cart_red_text));
            }

        }

        TextView tvCommonAmount = cartRowView.findViewById(R.id.lblCommonAmount);
        if (tvCommonAmount != null) {
            tvCommonAmount.setText(total);

            // The total column also turns red based on the unit price text, not on the total, so a
            // FREE unit price colors both columns.
            if (cost.compareToIgnoreCase(RegionConfig.getString(R.string.strFREE)) == 0) {
                tvCommonAmount.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.shopping_cart_red_text));
            }
        }
        // Rows hidden by update for keys no longer in the order become visible again here when
        // they are rebound.
        cartRowView.setVisibility(View.VISIBLE);

    }

    /**
     * Shared handler for every upsell switch. The tag is the item key that bindFreeUpsellItem
     * stored on the switch. listener is the caller's own listener instance; it is reattached to
     * sibling switches after their silent reset, which works because every switch's listener just
     * forwards to this method.
     */
    private void myOnCheckedChangeListener(final CompoundButton buttonView, final boolean isChecked, CompoundButton.OnCheckedChangeListener listener) {
        String tag = buttonView.getTag().toString();

        // Tells Cart about the new state of this key before any related switches are cleared.
        Cart.getInstance().removePhotoBoxUnCheck(tag, isChecked);

        // The matte-finish option also mirrors its state into the static Cart.matteOnly flag.
        if (tag.equals("upgrade_matte_finish")) {
            Cart.matteOnly = isChecked;
        }

        CartOrderSummary.UpsellItem linkedItem = orderSummary.getUpsellItem(tag);
        // shipping upsell
        if (isShippingUpsell(linkedItem)) {
            // Checking a shipping-group upsell moves the cart to express shipping and may show the
            // easel warning. Unchecking it drops back to standard shipping.
            if (isChecked == true) {
                setExpressShipping();
                showShippingAlert(orderSummary.productTypeFlags);
            } else {
                setStandardShipping();
            }
        }

        // Options in the same upselling group exclude each other: checking one clears every other
        // switch in that group that has a view. Unchecking leaves the rest of the group alone.
        if (linkedItem != null && !TextUtils.isEmpty(linkedItem.upsellingGroup) && isChecked) {
            // Find linked items and update them as needed
            List<CartOrderSummary.UpsellItem> linkedItems = orderSummary.getGroupedUpsellItems(linkedItem.upsellingGroup);

            for (CartOrderSummary.UpsellItem linkedItem2 : linkedItems) {
                if (!linkedItem2.itemKey.equals(tag) && upsellViews.containsKey(linkedItem2.itemKey)) {
                    LinearLayout itemView2 = upsellViews.get(linkedItem2.itemKey);
                    if (itemView2 == null) {
                        continue;
                    }

                    CompoundButton chkUpsell2 = (CompoundButton) itemView2.findViewById(R.id.chkUpsell);
                    // Reset check state without triggering checked change
                    chkUpsell2.setOnCheckedChangeListener(null);
                    chkUpsell2.setChecked(false);
                    chkUpsell2.setOnCheckedChangeListener(listener);

                    // Siblings are cleared in Cart explicitly because their listener did not fire.
                    Cart.getInstance().removePhotoBoxUnCheck(linkedItem2.itemKey, false);
                }
            }
        }


        // Re-reads all switch states into Cart, including the shipping method, before the price
        // request goes out.
        saveUpsellSelections();
        // Items flagged noRecalculate use the lighter refresh, which disables controls but keeps
        // price labels visible. Other items use forceUpdatePrice, which shows spinners.
        if (linkedItem.noRecalculate) {
            forceUpdatePriceRecalculate(false);
        } else {
            forceUpdatePrice(false);
        }
    }

    /**
     * Binds one upsell row. The row's tag holds the UpsellItem, which hold later casts back to
     * read enabled, and the switch's tag holds the item key. A row click flips the switch, which
     * then runs the same handler as a direct switch tap.
     */
    private void bindFreeUpsellItem(LinearLayout itemView, CartOrderSummary.UpsellItem item) {
        if (itemView == null) {
            return;
        }

        itemView.setTag(item);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CompoundButton chkUpsell = (CompoundButton) view.findViewById(R.id.chkUpsell);

                // The row tag was set just above, so a row click toggles the switch and fires its
                // checked-change listener.
                if (view.getTag() != null) {
                    chkUpsell.setChecked(!chkUpsell.isChecked());
                }
            }
        });

        LinearLayout primaryRow = (LinearLayout) itemView.findViewById(R.id.upsell_relative);
        if (primaryRow != null) {
            // free flag text
            TextView freeFlag = (TextView) itemView.findViewById(R.id.text_free_flag);
            // The free flag label is shown only for items marked isNew.
            freeFlag.setVisibility(item.isNew ? View.VISIBLE : View.GONE);

            // Title
            TextView titleView = (TextView) itemView.findViewById(R.id.txtUpsellTitle);
            titleView.setText(item.title);


            // Description
            TextView descriptionView = (TextView) itemView.findViewById(R.id.txtUpsellDesc);
            descriptionView.setText(item.discount);

            // Amount
            TextView amountView = (TextView) itemView.findViewById(R.id.txtUpsellPrice);
            // Amount text is chosen in this order: the server's amountText; then a formatted price
            // when amount is a finite number; otherwise the label is hidden but keeps its space.
            if (!TextUtils.isEmpty(item.amountText)) {
                amountView.setText(item.amountText);
                amountView.setVisibility(View.VISIBLE);
            } else if (!Float.isNaN(item.amount) && !Float.isInfinite(item.amount)) {
                // An amount below 0.001 shows the localized free text. With an amountDescription,
                // that description is followed by the region price. Otherwise shipping items use
                // the price_only format and other items use price_add. The first ".00" match is
                // stripped, so 5.00 shows as 5.
                String amountText = (item.amount < 0.001f) ? getString(R.string.free) : (!TextUtils.isEmpty(item.amountDescription)) ?
                        (isShippingUpsell(item) ? "" : "") + item.amountDescription + RegionConfig.getRegionPrice(item.amount).replaceFirst(".00", "") :
                        (isShippingUpsell(item) ? String.format(getString(R.string.price_only), RegionConfig.getRegionPrice(item.amount).replaceFirst(".00", "")) :
                                String.format(getString(R.string.price_add), RegionConfig.getRegionPrice(item.amount)).replaceFirst(".00", ""));
                amountView.setText(amountText);
            } else {
                amountView.setVisibility(View.INVISIBLE);
            }
            // Colors come from hex strings in the item when present, otherwise from the promo code
            // label's original color captured in onCreateView.
            amountView.setTextColor(!TextUtils.isEmpty(item.amountColor) ? AndroidUtils.colorWithHexString(item.amountColor) : defaultTextColor);

            // Selector
            CompoundButton chkUpsell = (CompoundButton) itemView.findViewById(R.id.chkUpsell);
            // The listener is removed before setChecked so that rebinding during update does not
            // fire the handler and start another price request.
            chkUpsell.setOnCheckedChangeListener(null);
            chkUpsell.setChecked(item.selected);
            chkUpsell.setTag(item.itemKey);
            // A disabled item keeps its switch state but cannot be toggled by tapping; row
            // clickability is set to match at the end.
            chkUpsell.setClickable(item.enabled);
            chkUpsell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    myOnCheckedChangeListener(buttonView, isChecked, this);
                }

            });


            descriptionView.setTextColor(!TextUtils.isEmpty(item.color) ? AndroidUtils.colorWithHexString(item.color) : defaultTextColor);
            // Load more
            final String link = item.link;
            // When the item carries a link, tapping its description opens that URL in a promo
            // overlay dialog that can be cancelled.
            if (!TextUtils.isEmpty(link)) {
                descriptionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PromoOverlayDialog dlg = new PromoOverlayDialog(getActivity()) {
                            @Override
                            protected String getUrl() {
                                return link;
                            }
                        };
                        dlg.setCancelable(true);
                        dlg.show();
                    }
                });
            }


            // items.indexOf uses the summary's grouped list, so the divider is shown under the row
            // whose item is last in its group.
            View bannerline = itemView.findViewById(R.id.bottom_line);
            List<CartOrderSummary.UpsellItem> items = orderSummary.getGroupedUpsellItems(item.upsellingGroup);
            //在group中排在最后一个的设置bannerline
            if (items != null && items.indexOf(item) == items.size() - 1) {
                bannerline.setVisibility(View.VISIBLE);
            } else {
                bannerline.setVisibility(View.GONE);
            }


        }


        // hold later overrides this with the same enabled flag, and it also clears clickability
        // while a request runs.
        itemView.setClickable(item.enabled);
    }

    /**
     * standard shipping
     */
    private void setStandardShipping() {
        // Only the Cart's method changes; the shown prices change after the next price request.
        Cart cart = Cart.getInstance();
        cart.setShippingMethod(Cart.standardShipping);
    }

    /**
     * express shipping
     */
    private void setExpressShipping() {
        Cart cart = Cart.getInstance();
        cart.setShippingMethod(Cart.expressShipping);

    }

    /**
     * Shows the pre-discount price struck through next to a label. If the discounted label already
     * shows the same text, the original is hidden instead, so equal prices are not shown twice.
     */
    private void setStrikeThroughText(int idOrigialPriceLabel, int idDiscountPriceLabel, String str) {
        TextView discountPriceLabel = getView().findViewById(idDiscountPriceLabel);

        if (discountPriceLabel.getText().toString().compareTo(str) == 0) {
            getView().findViewById(idOrigialPriceLabel).setVisibility(View.INVISIBLE);
        } else {
            TextView orgPriceView = (TextView) getView().findViewById(idOrigialPriceLabel);
            if (orgPriceView != null) {
                orgPriceView.setText(str);
                orgPriceView.setPaintFlags(orgPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }


    /**
     * Any failure, such as a missing view or a non-TextView id, is printed and swallowed, so a
     * label lookup problem does not break the refresh.
     */
    private void setTextByIdSafe(int idPriceText, String str) {
        try {
            TextView priceText = (TextView) getView().findViewById(idPriceText);
            priceText.setText(str);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * A shipping cost of zero or less shows the FREE text in red. A positive cost shows the region
     * price in the shipping-handle label's current color. The text always goes to lblShipping, and
     * the color goes to the passed view.
     */
    private void setShippingFeeText(TextView textView) {
        try {
            int shippingFeeColor;

            if (orderSummary.shipping <= 0f) {
                setTextByIdSafe(R.id.lblShipping, RegionConfig.getString(R.string.TXT_FREE));
                shippingFeeColor = ContextCompat.getColor(getActivity(), R.color.shopping_cart_red_text);
            } else {
                setTextByIdSafe(R.id.lblShipping, RegionConfig.getRegionPrice(orderSummary.shipping));
                shippingFeeColor = shippingHandleView.getCurrentTextColor();
            }

            textView.setTextColor(shippingFeeColor);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Add upsell view row
     *
     * @param item the upsell item
     */
    private void addUpsellItemView(CartOrderSummary.UpsellItem item) {

        // Views are reused by item key. Group headers are created when the first item of a group
        // is reached after refreshUpsellViews has cleared the header map. This way each header
        // lands just before its group's rows.
        if (upsellViews == null) {
            return;
        }
        if (upsellGroupHeaders.get(item.upsellingGroup) == null) {
            addUpsellGroupHeader(item);
        }


        // check if the item exist in itemViews;
        if (upsellViews.containsKey(item.itemKey)) {
            // An existing row is detached and appended again, so that after headers are rebuilt
            // the rows follow the order of orderSummary.upsellItems.
            LinearLayout itemView = upsellViews.get(item.itemKey);
            if (itemView == null) {
                return;
            }
            if (itemView.getParent() != null) {
                ((ViewGroup) itemView.getParent()).removeView(itemView);
            }

            upsellLayout.addView(itemView);
            bindFreeUpsellItem(itemView, item);
        } else {
            addUpsellSwitch(item);
        }

        return;
    }

    /**
     * Add the header view of the item's upsell group
     */
    private void addUpsellGroupHeader(CartOrderSummary.UpsellItem item) {
        // Inflates and adds a header for the item's group. An empty group name hides the title but
        // keeps the divider.
        LinearLayout headerView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.upsell_group_header, null);
        TextView groupTitleView = (TextView) headerView.findViewById(R.id.text_shipping_options);
        View topDivider = headerView.findViewById(R.id.divier_rush_service_top);
        if (TextUtils.isEmpty(item.upsellingGroupName)) {
            groupTitleView.setVisibility(View.GONE);
        } else {
            groupTitleView.setVisibility(View.VISIBLE);
            groupTitleView.setText(item.upsellingGroupName);
        }
        // the shipping group gets a double top margin
        if (TextUtils.equals(item.upsellingGroup, "shipping")) {
            ViewGroup.MarginLayoutParams dividerParams = (ViewGroup.MarginLayoutParams) topDivider.getLayoutParams();
            // A new header is inflated for every call, so the doubled margin does not compound
            // across refreshes.
            dividerParams.topMargin = dividerParams.topMargin * 2;
        }
        upsellLayout.addView(headerView);
        upsellGroupHeaders.put(item.upsellingGroup, headerView);
    }

    /**
     * Create a new upsell switch row
     */
    private void addUpsellSwitch(CartOrderSummary.UpsellItem item) {
        // New rows are added at the end of upsellLayout and registered under their item key for
        // later reuse and removal.
        LinearLayout itemView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.upsell_item_switch_view, null);
        upsellLayout.addView(itemView);
        upsellViews.put(item.itemKey, itemView);
        bindFreeUpsellItem(itemView, item);
    }

    /**
     * Show error alert
     */
    private void showErrorAlert(String title, String message) {
        // Non-cancelable dialog with one OK button. An empty title falls back to the localized
        // cart-error title.
        AlertDialog.Builder errorBox = new AlertDialog.Builder(getActivity());
        if (TextUtils.isEmpty(title)) {
            title = RegionConfig.getString(R.string.DLG_TITLE_CART_ERROR);
        }
        errorBox.setTitle(title).setMessage(message)
                .setPositiveButton(R.string.TXT_OK,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setCancelable(false).create().show();
    }


    /**
     * Callback method when order price is loaded
     *
     * @param title          the dialog title if there is an error.
     * @param errorMessage   the error message
     * @param orderContinued should continue to next after loading
     */
    private void onOrderLoaded(String title, String errorMessage, boolean orderContinued) {
        // Cart's upsell records are refreshed from the server state before anything else, so that
        // the shipping sync below and later screens see the same selections.
        saveUpsellingResults();
        // When the shipping method had to change, a new price request is already running with hold
        // on. The rest of this method is skipped and happens on that request's callback, and the
        // pending continue is not carried into it.
        if (syncShippingMethodWithUpsell()) {
            return;
        }
        // Redraws every row and label from the freshly parsed orderSummary.
        update();
        if (pendingRefresh) {
            pendingRefresh = false;
        }
        if (errorMessage != null && !errorMessage.isEmpty()) {
            showErrorAlert(title, errorMessage);
        }
        // The alert is remembered per account: the preference key joins the account email with
        // select_matte_finish. After the first display it is not shown again for that email.
        if (returnCustomerAlert.hasReturnCustomerInfo) {
            String vKey = Account.getEmail() + "select_matte_finish";
            // Only popup alert when first time.
            if (!AppPreferences.instance().getBoolean(vKey, false)) {
                showReturnCustomerMatterAlert();
                AppPreferences.instance().putBoolean(vKey, true);
            }
        }

        // Re-enables the controls only after the redraw, so the user cannot continue with stale
        // totals.
        hold(false);
        // A continue started before the refresh proceeds now that prices are current.
        if (orderContinued) {
            continueOperation(true);
        }
    }

    /**
     * Align the cart shipping method with the shipping upsell state.
     * Returns true when the method changed and a new price request was started.
     */
    private boolean syncShippingMethodWithUpsell() {
        // Works only on selectable items; non-selectable shipping items are ignored as if absent.
        if (orderSummary.upsellItems == null) {
            return false;
        }
        boolean hasShippingUpsell = false;
        boolean shippingSelected = false;
        for (CartOrderSummary.UpsellItem item : orderSummary.upsellItems) {
            if (isShippingUpsell(item) && item.selectable) {
                hasShippingUpsell = true;
                if (item.selected) {
                    shippingSelected = true;
                }
            }
        }
        String shippingMethod = Cart.getInstance().getShippingMethod();
        // Cases in order. With no selectable shipping upsell but express in Cart, switch to
        // standard. With the shipping upsell selected but Cart not express, switch to express.
        // With it selected, or with Cart already standard, nothing changes. Any other state, such
        // as an unselected upsell while Cart says express, falls back to standard.
        if (!hasShippingUpsell && Cart.expressShipping.equals(shippingMethod)) {
            setStandardShipping();
        } else if (shippingSelected && !Cart.expressShipping.equals(shippingMethod)) {
            setExpressShipping();
        } else if (shippingSelected || Cart.standardShipping.equals(shippingMethod)) {
            return false;
        } else {
            setStandardShipping();
        }
        // Only a change reaches this point, and the new request's response goes through
        // onOrderLoaded again.
        forceUpdatePrice(false);
        return true;
    }

    /**
     * Builds orderSummary.cartItems from Cart before any server response. Free units of the free
     * size type are split into a "Free"-prefixed entry, and this variant takes
     * getUseQuantityRecord units per cart item as free instead of one. It then prices entries from
     * RemoteConfig, redraws the rows and resets the price fields.
     */
    private void rebuildOrderSummaryDuplicateFree() {

        // Each cart item holding the free size type uses up one of these free slots while they
        // last, whatever number of units it marks free.
        int freeCount = Account.getFreeCount();
        orderSummary.cartItems.clear();
        orderSummary.productTypeFlags = 0;
        // Errors while clearing the row container are ignored so that the summary is still
        // rebuilt.
        try {
            LinearLayout itemRow = getView().findViewById(R.id.cart_items_datail);
            if (itemRow != null) {
                itemRow.removeAllViews();
            }
        } catch (Exception e) {
        }
        // With itemRows cleared, every addCartItemRow call below inflates a new row.
        itemRows.clear();
        int freeExceedCount = 0;
        for (Cart.CartItem item : Cart.getInstance().getItems()) {
            for (SizeTypeDescription sizeTypeDescription : sizeTypeDescriptions) {
                String sizeType = sizeTypeDescription.sizeType;
                int count = item.getQuantity(sizeType);
                if (count <= 0) {
                    continue;
                }
                // Bit 2 marks an easel size and bit 1 any other size. showShippingAlert reacts
                // when both bits are set, giving 3.
                if (SizeTypeController.sharedController().isEaselType(sizeType)) {
                    orderSummary.productTypeFlags |= 2;
                } else {
                    orderSummary.productTypeFlags |= 1;
                }
                String freeSizeType = SizeTypeController.sharedController().getFreeSizeType();
                // Example: free count 1, and two cart items with 3 units of the free size, each
                // with a use record of 1. The first item gives Free=1 and regular=2 and uses the
                // slot. The second falls to the else branch, adding 3 regular units and 3 to
                // freeExceedCount, for regular=5.
                if (sizeType.compareToIgnoreCase(freeSizeType) == 0 && freeCount > 0) {

                    // Add free size type to display.
                    if (orderSummary.cartItems.containsKey("Free" + sizeType)) {
                        // Free item already exists, combine it
                        CartItem existingOrderItem = orderSummary.cartItems.get("Free" + sizeType);
                        existingOrderItem.quantity += item.getUseQuantityRecord();
                        orderSummary.cartItems.put("Free" + sizeType, existingOrderItem);
                    } else {
                        CartItem freeItem = new CartItem();
                        freeItem.sizeType = sizeType;
                        freeItem.quantity = item.getUseQuantityRecord();
                        freeItem.isFree = true;
                        orderSummary.cartItems.put("Free" + sizeType, freeItem);
                    }

                    // The remainder after the free units becomes regular units. Because the test
                    // below is count >= 0, a remainder of zero still stores a regular entry with
                    // quantity 0, which the UI loops skip.
                    count -= item.getUseQuantityRecord();
                    if (orderSummary.cartItems.containsKey(sizeType)) {
                        // Regular item already exists, combine it
                        if (count - 1 >= 0) {
                            CartItem existingOrderItem = orderSummary.cartItems.get(sizeType);
                            existingOrderItem.quantity += count;
                            orderSummary.cartItems.put(sizeType, existingOrderItem);
                        }
                    } else {
                        if (count - 1 >= 0) {
                            CartItem regItem = new CartItem();
                            regItem.sizeType = sizeType;
                            regItem.quantity = count;

                            orderSummary.cartItems.put(sizeType, regItem);
                        }
                    }
                    // One slot is spent per cart item, not per unit.
                    freeCount--;

                } else {
                    // Units of the free size type counted here had no free slot left, so they turn
                    // on the exceeded label below.
                    if (count > 0) {
                        if (sizeType.compareToIgnoreCase(freeSizeType) == 0) {
                            freeExceedCount += count;
                        }

                        if (orderSummary.cartItems.containsKey(sizeType)) {
                            // Regular item already exists, combine it
                            CartItem existingOrderItem = orderSummary.cartItems.get(sizeType);
                            existingOrderItem.quantity += count;
                        } else {
                            CartItem regItem = new CartItem();
                            regItem.sizeType = sizeType;
                            regItem.quantity = count;

                            orderSummary.cartItems.put(sizeType, regItem);
                        }
                    }
                }
            }
        }

        //Now let's calculate the subtotal and apply price, without promotion
        float subtotal = 0f;
        // Only keys named after size types are priced here, so "Free" entries add nothing to the
        // subtotal. Example: 4 units at a single price of 0.29 give an amount of 1.16.
        for (SizeTypeDescription sizeType : sizeTypeDescriptions) {
            String key = sizeType.sizeType;
            float price = RemoteConfig.getSinglePrice(key);
            if (orderSummary.cartItems.containsKey(key)) {
                CartItem item = orderSummary.cartItems.get(key);
                // Before the server answers, discounted and undiscounted values are the same, so
                // the strike-through logic has nothing to show.
                item.discountPrice = item.price = price;
                item.amount = // amount after discount, before tax
                        item.discountAmount = // subtotal line
                                item.price * item.quantity;
                subtotal += item.amount;
                orderSummary.cartItems.put(key, item);
            }
        }


        // Now update the UI.
        for (SizeTypeDescription sizeType : sizeTypeDescriptions) {
            // The free entry's row goes directly before the regular row of the same size,
            // following the sizeTypeDescriptions order.
            String sizeTypeKey = sizeType.sizeType;
            if (sizeTypeKey.compareToIgnoreCase(SizeTypeController.sharedController().getFreeSizeType()) == 0) {
                if (orderSummary.cartItems.containsKey("Free" + sizeTypeKey)) {
                    CartItem item = orderSummary.cartItems.get("Free" + sizeTypeKey);
                    if (item.quantity > 0) {
                        String title = SizeTypeController.sharedController().findSizeTypeDescription(item.sizeType).multiLineTitle;
                        String str_free = RegionConfig.getString(R.string.strFREE);
                        // All four price columns show the FREE text, which also makes
                        // bindCartItemRow color them red.
                        addCartItemRow(item.quantity, item.sizeType, "Free" + sizeTypeKey, title, str_free, str_free, str_free, str_free);
                    }
                }
                // When every unit of the free size was free, no regular entry exists and only the
                // free row is shown.
                if (!orderSummary.cartItems.containsKey(sizeTypeKey)) {
                    continue;
                }
            } else if (!orderSummary.cartItems.containsKey(sizeTypeKey)) {
                continue;
            }

            CartItem item = orderSummary.cartItems.get(sizeTypeKey);
            if (item.quantity <= 0) {
                continue;
            }
            String title = SizeTypeController.sharedController().findSizeTypeDescription(item.sizeType).multiLineTitle;

            // Regular order item
            addCartItemRow(item.quantity, item.sizeType, sizeTypeKey, title,
                    RegionConfig.getRegionPrice(item.price),
                    RegionConfig.getRegionPrice(item.amount),
                    RegionConfig.getRegionPrice(item.discountPrice),
                    RegionConfig.getRegionPrice(item.discountAmount));
        }


        //add gift box item
        String[] keys = orderSummary.cartItems.keySet().toArray(new String[0]);
        // Scans all order keys but stops at the first gift box key, so at most one gift box row is
        // added. Its price columns use the discounted values.
        for (int i = 0; i < keys.length; i++) {
            CartItem item = orderSummary.cartItems.get(keys[i]);
            if (SizeTypeController.isGiftBoxUpsellType(keys[i])) {
                if (item.quantity > 0) {
                    String title = UpsellProductRegistry.getInstance().getDisplayName(item.sizeType);
                    addCartItemRow(item.quantity, item.sizeType, item.sizeType, title,
                            RegionConfig.getRegionPrice(item.discountPrice),
                            RegionConfig.getRegionPrice(item.discountAmount),
                            RegionConfig.getRegionPrice(item.discountPrice),
                            RegionConfig.getRegionPrice(item.discountAmount));
                }
                break;
            }
        }

        // Both the code-free and the current subtotal start equal. The server response may later
        // change them apart.
        orderSummary.subtotalWithoutCode = orderSummary.subtotal = subtotal;
        Cart.getInstance().setSubTotal(subtotal);
        Cart.getInstance().setTotal(subtotal);// Set total as subtotal first. Further price request will update this UI again when offline calculation is done


        // Shipping and tax are reset to zero, and the totals to a fixed negative value, until the
        // price response fills them in.
        orderSummary.shippingWithoutCode = orderSummary.shipping = 0f;
        orderSummary.taxWithoutCode = orderSummary.tax = 0f;
        orderSummary.grossTotal = orderSummary.total = -9999f;

        // The exceeded notice uses Roboto Light when it can be loaded. Otherwise it keeps the
        // layout's font.
        if (freeExceedCount > 0) {
            this.lightTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_light, true);

            TextView textView = getView().findViewById(R.id.lblexceed);
            if (textView != null) {
                if (lightTypeface != null) {
                    textView.setTypeface(lightTypeface);
                }
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            TextView textView = getView().findViewById(R.id.lblexceed);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same flow as rebuildOrderSummaryDuplicateFree, except that each cart item holding the free
     * size type gets exactly one free unit while free slots remain. A regular entry is stored only
     * when units are left over.
     */
    private void rebuildOrderSummary() {
        int freeCount = Account.getFreeCount();
        orderSummary.cartItems.clear();
        orderSummary.productTypeFlags = 0;
        try {
            LinearLayout itemRow = getView().findViewById(R.id.cart_items_datail);
            if (itemRow != null) {
                itemRow.removeAllViews();
            }
        } catch (Exception e) {
        }
        itemRows.clear();
        int freeExceedCount = 0;
        for (Cart.CartItem item : Cart.getInstance().getItems()) {
            for (SizeTypeDescription sizeTypeDescription : sizeTypeDescriptions) {
                String sizeType = sizeTypeDescription.sizeType;
                int count = item.getQuantity(sizeType);
                if (count <= 0) {
                    continue;
                }
                if (SizeTypeController.sharedController().isEaselType(sizeType)) {
                    orderSummary.productTypeFlags |= 2;
                } else {
                    orderSummary.productTypeFlags |= 1;
                }
                String freeSizeType = SizeTypeController.sharedController().getFreeSizeType();
                // Example: free count 2, and cart items with 3, 1 and 2 units of the free size.
                // Results: Free=1 and regular=2; then Free=2 and regular=2; then, with no slots
                // left, regular=4 and freeExceedCount=2.
                if (sizeType.compareToIgnoreCase(freeSizeType) == 0 && freeCount > 0) {

                    // Add free size type to display.
                    if (orderSummary.cartItems.containsKey("Free" + sizeType)) {
                        // Free item already exists, combine it
                        CartItem existingOrderItem = orderSummary.cartItems.get("Free" + sizeType);
                        // Each qualifying cart item adds exactly one unit to the free entry.
                        existingOrderItem.quantity += 1;
                        orderSummary.cartItems.put("Free" + sizeType, existingOrderItem);
                    } else {
                        CartItem freeItem = new CartItem();
                        freeItem.sizeType = sizeType;
                        freeItem.quantity = 1;
                        freeItem.isFree = true;
                        orderSummary.cartItems.put("Free" + sizeType, freeItem);
                    }

                    // The single free unit is removed from this item's count; any remainder is
                    // billed as regular units.
                    count--;
                    if (orderSummary.cartItems.containsKey(sizeType)) {
                        // Regular item already exists, combine it
                        if (count > 0) {
                            CartItem existingOrderItem = orderSummary.cartItems.get(sizeType);
                            existingOrderItem.quantity += count;
                            orderSummary.cartItems.put(sizeType, existingOrderItem);
                        }
                    } else {
                        if (count > 0) {
                            CartItem regItem = new CartItem();
                            regItem.sizeType = sizeType;
                            regItem.quantity = count;

                            orderSummary.cartItems.put(sizeType, regItem);
                        }
                    }
                    // One free slot is spent per cart item, so a count of 2 covers two cart items,
                    // not two units of one item.
                    freeCount--;

                } else {
                    // count is positive here because of the earlier check.
                    if (count > 0) {
                        if (sizeType.compareToIgnoreCase(freeSizeType) == 0) {
                            freeExceedCount += count;
                        }

                        if (orderSummary.cartItems.containsKey(sizeType)) {
                            // Regular item already exists, combine it
                            CartItem existingOrderItem = orderSummary.cartItems.get(sizeType);
                            existingOrderItem.quantity += count;
                        } else {
                            CartItem regItem = new CartItem();
                            regItem.sizeType = sizeType;
                            regItem.quantity = count;

                            orderSummary.cartItems.put(sizeType, regItem);
                        }
                    }
                }
            }
        }

        //Now let's calculate the subtotal and apply price, without promotion
        float subtotal = 0f;
        for (SizeTypeDescription sizeType : sizeTypeDescriptions) {
            String key = sizeType.sizeType;
            float price = RemoteConfig.getSinglePrice(key);
            if (orderSummary.cartItems.containsKey(key)) {
                CartItem item = orderSummary.cartItems.get(key);
                item.discountPrice = item.price = price;
                item.amount = // amount after discount, before tax
                        item.discountAmount = // subtotal line
                                item.price * item.quantity;
                subtotal += item.amount;
                orderSummary.cartItems.put(key, item);
            }
        }


        // Now update the UI.
        for (SizeTypeDescription sizeType : sizeTypeDescriptions) {
            String sizeTypeKey = sizeType.sizeType;
            if (sizeTypeKey.compareToIgnoreCase(SizeTypeController.sharedController().getFreeSizeType()) == 0) {
                if (orderSummary.cartItems.containsKey("Free" + sizeTypeKey)) {
                    CartItem item = orderSummary.cartItems.get("Free" + sizeTypeKey);
                    if (item.quantity > 0) {
                        String title = SizeTypeController.sharedController().findSizeTypeDescription(item.sizeType).multiLineTitle;
                        String str_free = RegionConfig.getString(R.string.strFREE);
                        addCartItemRow(item.quantity, item.sizeType, "Free" + sizeTypeKey, title, str_free, str_free, str_free, str_free);
                    }
                }
                if (!orderSummary.cartItems.containsKey(sizeTypeKey)) {
                    continue;
                }
            } else if (!orderSummary.cartItems.containsKey(sizeTypeKey)) {
                continue;
            }

            CartItem item = orderSummary.cartItems.get(sizeTypeKey);
            if (item.quantity <= 0) {
                continue;
            }
            String title = SizeTypeController.sharedController().findSizeTypeDescription(item.sizeType).multiLineTitle;

            // Regular order item
            addCartItemRow(item.quantity, item.sizeType, sizeTypeKey, title,
                    RegionConfig.getRegionPrice(item.price),
                    RegionConfig.getRegionPrice(item.amount),
                    RegionConfig.getRegionPrice(item.discountPrice),
                    RegionConfig.getRegionPrice(item.discountAmount));
        }


        //add gift box item
        String[] keys = orderSummary.cartItems.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length; i++) {
            CartItem item = orderSummary.cartItems.get(keys[i]);
            if (SizeTypeController.isGiftBoxUpsellType(keys[i])) {
                if (item.quantity > 0) {
                    String title = UpsellProductRegistry.getInstance().getDisplayName(item.sizeType);
                    addCartItemRow(item.quantity, item.sizeType, item.sizeType, title,
                            RegionConfig.getRegionPrice(item.discountPrice),
                            RegionConfig.getRegionPrice(item.discountAmount),
                            RegionConfig.getRegionPrice(item.discountPrice),
                            RegionConfig.getRegionPrice(item.discountAmount));
                }
                break;
            }
        }

        orderSummary.subtotalWithoutCode = orderSummary.subtotal = subtotal;
        Cart.getInstance().setSubTotal(subtotal);
        Cart.getInstance().setTotal(subtotal);// Set total as subtotal first. Further price request will update this UI again when offline calculation is done


        orderSummary.shippingWithoutCode = orderSummary.shipping = 0f;
        orderSummary.taxWithoutCode = orderSummary.tax = 0f;
        orderSummary.grossTotal = orderSummary.total = -9999f;

        if (freeExceedCount > 0) {
            this.lightTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_light, true);

            TextView textView = getView().findViewById(R.id.lblexceed);
            if (textView != null) {
                if (lightTypeface != null) {
                    textView.setTypeface(lightTypeface);
                }
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            TextView textView = getView().findViewById(R.id.lblexceed);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the upsell section from orderSummary.upsellItems. Headers are always removed and
     * recreated, rows are reused by key, and rows whose keys are no longer selectable are removed
     * from the layout and the map. Finally, switch states are saved into Cart.
     */
    private void refreshUpsellViews() {
        try {
            // Update upsell items
            if (orderSummary.upsellItems != null) {
                // First create a copy of items keys
                ArrayList<String> items = new ArrayList<String>(upsellViews.keySet());

                //remove upselling group views
                List<String> oldGroupHeader = new ArrayList<String>(upsellGroupHeaders.keySet());
                // All headers are cleared first, so addUpsellItemView recreates one per group and
                // places it ahead of that group's rows. Failures for a single header are ignored.
                for (String key : oldGroupHeader) {
                    try {
                        if (upsellGroupHeaders.containsKey(key)) {
                            View headerView = upsellGroupHeaders.get(key);
                            if (headerView != null && headerView.getParent() != null) {
                                ((ViewGroup) headerView.getParent()).removeView(headerView);
                            }
                            upsellGroupHeaders.remove(key);
                        }
                    } catch (Exception ex) {

                    }
                }


                // Walks the items in server order; non-selectable items get no row and stay in the
                // removal list.
                for (int i = 0; i < orderSummary.upsellItems.size(); i++) {
                    CartOrderSummary.UpsellItem item = orderSummary.upsellItems.get(i);
                    if (!item.selectable) {
                        continue;
                    }

                    // Set on every selectable item; one call per refresh would have the same
                    // effect.
                    AorBTestHelper.setUserToggleShown(true);
                    addUpsellItemView(item);

                    // Remove key from itemsToRemove, so that we don't have to remove it later
                    items.remove(item.itemKey);
                }

                //remove selectableUpsell
                for (String key : items) {
                    // Each stale row is detached from its parent and dropped from upsellViews, so
                    // saveUpsellSelections and hold stop touching it. Failures on a single row are
                    // ignored.
                    try {
                        if (upsellViews.containsKey(key)) {
                            View itemView = upsellViews.get(key);
                            if (itemView != null && itemView.getParent() != null) {
                                ((ViewGroup) itemView.getParent()).removeView(itemView);
                            }
                            upsellViews.remove(key);
                        }
                    } catch (Exception ex) {

                    }
                }


            }
            // Runs even when upsellItems is null, so Cart and the shipping method follow whatever
            // switches remain on screen.
            saveUpsellSelections();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Save upsell results to Cart
     */
    private void saveUpsellingResults() {
        // Copies the server view of every upsell into Cart's final results. Each entry records
        // selectable, selected and disabled, with disabled being the inverse of enabled. Only
        // items that are both selectable and selected become upselling data. With no items, both
        // Cart stores are cleared.
        if (orderSummary.upsellItems != null) {
            Cart.getInstance().clearFinalUpsellingResult();
            Cart.getInstance().removeUpsellingData();
            for (CartOrderSummary.UpsellItem item : orderSummary.upsellItems) {
                Cart.getInstance().updateUpsellingFinalResult(item.itemKey, item.selectable, item.selected, !item.enabled);

                // Add selected item to upselling data
                if (item.selectable && item.selected) {
                    Cart.getInstance().putUpsellingData(item.itemKey);
                }
            }
        } else {
            Cart.getInstance().clearFinalUpsellingResult();
            Cart.getInstance().removeUpsellingData();
        }
    }


    /**
     * Unlike saveUpsellingResults, this reads the on-screen switch states. It rebuilds Cart's
     * upselling data from checked switches, sets express shipping when any checked switch belongs
     * to the shipping group and standard otherwise, then drops Cart results for keys without a
     * row.
     */
    private void saveUpsellSelections() {
        Cart.getInstance().removeUpsellingData();

        try {
            if (upsellViews != null) {

                boolean hasExpress = false;
                for (String key : upsellViews.keySet()) {
                    if (upsellViews.get(key) == null) {
                        continue;
                    }

                    // The switch is looked up in the row by id. A failure here stops the loop, and
                    // the exception is caught below after Cart's upselling data was already
                    // cleared.
                    boolean isChecked = ((CompoundButton) upsellViews.get(key).findViewById(R.id.chkUpsell)).isChecked();
                    if (isChecked) {
                        // Add selected item to upselling data
                        Cart.getInstance().putUpsellingData(key);
                    }

                    if (key.equals("upgrade_matte_finish")) {

                        Cart.matteOnly = isChecked;
                    }
                    if (isShippingUpsell(orderSummary.getUpsellItem(key)) && isChecked) {
                        hasExpress = true;
                    }

                }

                // This runs on every save, so a shipping method chosen elsewhere is replaced by
                // whatever the switches say.
                if (hasExpress) {
                    setExpressShipping();
                } else {
                    setStandardShipping();
                }

                // Remove upselling items in cart if they are not in the updated upselling data set
                Cart.getInstance().filterUselessUpsellingResult(upsellViews.keySet());

            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }


    /**
     * Logged-in users go straight to the product list. Others go to sign-in, with ForwardPage
     * naming the product list class with the package prefix stripped.
     */
    private void openProductList() {
        Bundle b = new Bundle();
        if (Account.hasLogin()) {
            b.putInt("SelectPage", 0);
            Intent intent = new Intent(getActivity(), ShoppingCartProductListActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtras(b);
            getActivity().startActivity(intent);
        } else {
            b.putInt("SelectPage", 1);
            Intent intent = new Intent(getActivity(), SigninActivity.class);

            intent.putExtra("ForwardPage", ShoppingCartProductListActivity.class.getName().replace("com.alnoro.freeprints.", ""));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            getActivity().startActivity(intent);
        }

        // Both paths use the same slide-in transition.
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * A null item is not a shipping upsell, so callers can pass the result of getUpsellItem
     * without checking it.
     */
    private boolean isShippingUpsell(CartOrderSummary.UpsellItem item) {
        if (item == null) {
            return false;
        }
        return "shipping".equals(item.upsellingGroup);
    }

    @Override
    public void afterQueryOrderInfo(boolean success, final String title, final String errorMessage, final boolean orderContinued) {
        // When the fragment is detached, only the controls are released; no UI update or dialog is
        // attempted.
        if (getActivity() == null) {
            hold(false);
            return;
        }
        // On success, account info is refreshed first unless a referral invite code is already
        // stored. onOrderLoaded runs whether that refresh succeeds or fails.
        if (success) {
            // check invite code
            if (!TextUtils.isEmpty(Account.getRefInviteCode())) {
                onOrderLoaded(title, errorMessage, orderContinued);
                return;
            }

            FreePrintsAPI.getsInstance().getAccountInfo(new FreePrintsAPI.APICallBack() {
                                                            @Override
                                                            public void onSuccess(JSONObject jsonObject) {
                                                                Account.updateAccountInfo(jsonObject);
                                                                onOrderLoaded(title, errorMessage, orderContinued);
                                                            }

                                                            @Override
                                                            public void onFailed(JSONObject jsonObject) {
                                                                onOrderLoaded(title, errorMessage, orderContinued);
                                                            }
                                                        }
            );
        } else {
            // A failed query releases the controls and may show an error, but leaves the
            // previously drawn prices in place and does not continue.
            hold(false);
            if (errorMessage != null && !errorMessage.isEmpty()) {
                showErrorAlert(title, errorMessage);
            }
        }
    }

    @Override
    public void onQueryOrderInfoCompleted() {
    }

    @Override
    public void onQueryOrderInfoFailed(int errorCode) {
        // Error code 11 resets every photo's upload status and reopens the upload progress screen.
        // Code 26 restores the promo code label text when no referral invite code is stored. Other
        // codes are ignored.
        if (errorCode == 11) {
            clearCartiItemUploadStatus();
        } else if (errorCode == 26) {
            if (promoCodeView != null) {
                if (TextUtils.isEmpty(Account.getRefInviteCode())) {
                    promoCodeView.setText(R.string.str_shoppingcart_promo_code);
                }
            }
        }
    }

    @Override
    public void onPromoCodeError() {
    }

    @Override
    public void preQueryOrderInfo() {
    }

    @Override
    public void askForServerCalc(boolean orderContinued) {
        // A new controller is made per request, and this fragment is its listener, so every
        // response comes back through afterQueryOrderInfo and setupOrderInfoViaResponse.
        priceRequester = new PriceQueryController();
        priceRequester.setAskPriceListener(this);
        priceRequester.askForServerCalc(orderContinued);
    }

    /**
     * Resets the status of each cart item's selected photo and the upload controller, then opens
     * the upload progress screen with a fade if the fragment is still attached. Errors are logged
     * to ErrorReporter.
     */
    protected void clearCartiItemUploadStatus() {
        try {
            List<Cart.CartItem> cartItems = Cart.getInstance().getItems();
            for (Cart.CartItem cartItem : cartItems) {
                if (cartItem != null) {
                    if (cartItem.getSelectedPhoto() != null) {
                        cartItem.getSelectedPhoto().ResetStatus();
                    }
                }
            }
            UploadController.sharedController().RestFBYUploadController();
            Intent intent = new Intent();
            if (getActivity() != null) {
                intent.setClass(getActivity(), FBYUploadingProgressActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            }
        } catch (Exception e) {
            ErrorReporter.log(e.toString());
        }
    }

    /**
     * Without network, the next continue is marked to refresh first and a toast is shown. With a
     * pending refresh, it starts a price query instead of moving on; that query passes false, so
     * the user continues after it finishes. onOrderLoaded clears the flag.
     */
    protected void continueOperation(boolean orderContinued) {
        if (!AndroidUtils.isNetworkAvailable(getActivity())) {
            pendingRefresh = true;
            CustomToast.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
            return;
        }

        if (pendingRefresh) {
            forceUpdatePrice(false);
            return;
        }

        try {
            // While uploads are still running, the cart screen closes instead of proceeding. An
            // exception in this check is ignored, and the flow goes on to payment.
            if (!Cart.getInstance().isUploadAllDone()) {
                getActivity().finish();
                return;
            }
        } catch (Exception e) {
        }
        Intent intent;
        // PaymentActivity receives the whole orderSummary. Guests are sent to sign-in with
        // ForwardPage set to the payment class name without the package prefix.
        if (Account.hasLogin()) {
            intent = new Intent(getActivity(), PaymentActivity.class);
            intent.putExtra("OrderSummary", orderSummary);
        } else {
            new Bundle().putInt("SelectPage", 1);
            intent = new Intent(getActivity(), SigninActivity.class);
            intent.putExtra("ForwardPage", PaymentActivity.class.getName().replace("com.alnoro.freeprints.", ""));
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    @Override
    public void forceUpdatePrice(boolean orderContinued) {
        // Unlike forceUpdatePriceRecalculate, hold(true) also swaps the price labels for spinners.
        // Dropping the promo strategy makes getPromoCodeStrategy create a fresh one for this
        // request.
        hold(true);
        promoCodeStrategy = null;
        askForServerCalc(orderContinued);
    }

    /**
     * Lighter refresh used by noRecalculate upsells: it disables the continue controls and every
     * upsell switch but leaves price labels visible. hold(false) in the response path re-enables
     * them.
     */
    public void forceUpdatePriceRecalculate(boolean orderContinued) {
        if (continueMenuItem != null) {
            continueMenuItem.setEnabled(false);
        }
        continueLayout.setEnabled(false);
        continueButton.setEnabled(false);
        if (upsellViews != null && upsellViews.size() > 0) {
            for (LinearLayout upSell : upsellViews.values()) {
                CompoundButton upsellSwitch = upSell.findViewById(R.id.chkUpsell);
                upsellSwitch.setEnabled(false);
            }
        }
        // The promo strategy is dropped here too, so the next getPromoCodeStrategy call builds a
        // new one.
        promoCodeStrategy = null;
        askForServerCalc(orderContinued);
    }

    @Override
    public PromoCodeCoordinator getPromoCodeStrategy() {
        // Created lazily and kept until the next price refresh drops it.
        if (promoCodeStrategy == null) {
            promoCodeStrategy = new PromoCodeCoordinator();
        }
        return promoCodeStrategy;
    }

    /**
     * true shows the spinners, hides the price labels, and disables the continue frame, button,
     * menu item and upsell switches. false reverses this. Row clickability also depends on each
     * item's enabled flag from the tag set in bindFreeUpsellItem.
     */
    protected void hold(boolean hold) {
        try {
            // Callbacks can arrive after the view is destroyed; in that case this only logs.
            if (getView() == null) {
                Logger2.logError(ShoppingCartFragment.class.getSimpleName(), "hold: view == null");
                return;
            }

            getView().findViewById(R.id.wheelShipping).setVisibility(hold ? View.VISIBLE : View.INVISIBLE);
            getView().findViewById(R.id.wheelTax).setVisibility(hold ? View.VISIBLE : View.INVISIBLE);
            getView().findViewById(R.id.wheelDiscounttotal).setVisibility(hold ? View.VISIBLE : View.INVISIBLE);
            getView().findViewById(R.id.wheelDiscounttotal).setVisibility(hold ? View.VISIBLE : View.INVISIBLE);
            getView().findViewById(R.id.wheelGrandtotal).setVisibility(hold ? View.VISIBLE : View.INVISIBLE);

            getView().findViewById(R.id.btnContinue).setEnabled(!hold);
            getView().findViewById(R.id.lblShipping).setVisibility(hold ? View.INVISIBLE : View.VISIBLE);
            getView().findViewById(R.id.lblTax).setVisibility(hold ? View.INVISIBLE : View.VISIBLE);
            getView().findViewById(R.id.lblDiscounttotal).setVisibility(hold ? View.INVISIBLE : View.VISIBLE);
            getView().findViewById(R.id.lblGrandtotal).setVisibility(hold ? View.INVISIBLE : View.VISIBLE);
            getView().findViewById(R.id.lblSubtotal).setVisibility(hold ? View.INVISIBLE : View.VISIBLE);
            if (continueMenuItem != null) {
                continueMenuItem.setEnabled(!hold);
            }
            // Continue Layout
            continueLayout.setEnabled(!hold);
            continueButton.setEnabled(!hold);
            if (upsellViews != null && upsellViews.size() > 0) {
                for (LinearLayout upSell : upsellViews.values()) {
                    CompoundButton upsellSwitch = upSell.findViewById(R.id.chkUpsell);
                    upsellSwitch.setEnabled(!hold);
                    // A row is clickable only when not held and its item is enabled, matching the
                    // switch clickability from binding.
                    upSell.setClickable(!hold && ((CartOrderSummary.UpsellItem) upSell.getTag()).enabled);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only inside FBYActivity is there a toolbar subtitle to attach the hidden gesture to.
        if (getActivity() != null && getActivity() instanceof FBYActivity) {
            Toolbar toolbar = ((FBYActivity) getActivity()).getmToolbar();
            if (toolbar != null) {
                TextView actionBarSubtitle = (TextView) toolbar.findViewById(R.id.home_subtitle);
                if (actionBarSubtitle != null) {
                    // five taps within 30 seconds reveal the promo code container
                    actionBarSubtitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            long currentTime = System.currentTimeMillis();
                            // A tap starts a new window when no taps were counted or the last
                            // window start is more than 30 s old. Example: taps at 0, 5, 10, 15
                            // and 20 s reach a count of 5. A tap at 40 s resets the count and
                            // counts 1.
                            if (backTapCount <= 0 || currentTime - lastTapTime > 30000) {
                                lastTapTime = currentTime;
                                backTapCount = 0;
                            }
                            if (currentTime - lastTapTime < 30000) {
                                backTapCount++;
                                if (backTapCount >= 5) {
                                    // The app-wide flag makes onResume keep the promo code
                                    // container visible regardless of the remote toggle.
                                    PurpleRainApp.isRefreshing = true;
                                    promoCodeContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        }

    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // Any connectivity change forces the next continue to refresh prices first.
        pendingRefresh = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater infltr) {
        // An empty cart gets no menu items. The next item starts disabled and is enabled by
        // hold(false) after the first price response.
        if (hasCartItems()) {
            int nextButton = RegionConfig.isFR() ? R.string.commmon_continue : R.string.TXT_NEXT;
            continueMenuItem = NavigationHelper.CommonMenuCreation(menu, nextButton, -1);
            continueMenuItem.setEnabled(false);
            // The item-list string resource id also serves as the menu item id, which
            // onOptionsItemSelected matches.
            menu.add(Menu.NONE, R.string.str_item_list, Menu.NONE, R.string.str_item_list);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All view setup runs inside one try. If any lookup fails, the error is reported and the
        // partly set-up view is still returned.
        View view = inflater.inflate(R.layout.fragment_wallet_shoppingcart, container, false);
        try {
            // A new view starts with no pending refresh; only a connectivity change or a failed
            // network check sets it.
            pendingRefresh = false;
            setHasOptionsMenu(true);

            // Continue Layout
            continueLayout = (FrameLayout) view.findViewById(R.id.btnContinue);
            continueButton = view.findViewById(R.id.btn_continue_style);
            lockImage = view.findViewById(R.id.iv_lock);
            continueLabel = view.findViewById(R.id.tvContinue);
            // Continue from the frame asks continueOperation to go on to payment immediately.
            continueLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    continueOperation(true);
                }
            });


            ImageView infoImage = (ImageView) view.findViewById(R.id.iv_info);

            //info button
            infoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = ShoppingCartFragment.this.getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        // DE uses a different info overlay from the other regions.
                        if (!RegionConfig.isDE()) {
                            new OverlayInfoDialog2(activity).show();
                        } else {
                            new OverlayInfoDialog(activity, false, 1).show();
                        }

                    }
                }
            });


            this.promoCodeContainer = (ViewGroup) view.findViewById(R.id.container_promo_code);
            promoCodeView = (TextView) view.findViewById(R.id.text_promo_code);
            // The label's initial color is captured before any changes, and upsell texts without
            // their own color fall back to it.
            defaultTextColor = promoCodeView.getCurrentTextColor();
            promoCodeView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            promoCodeView.getPaint().setAntiAlias(true);
            if (promoCodeView != null) {
                promoCodeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            PromoCodeDialog promoCodeDialog = new PromoCodeDialog();
                            // The dialog calls back into this fragment to refresh prices after a
                            // code is applied. It also gets orderSummary and whether Cart already
                            // holds a non-empty promo code.
                            promoCodeDialog.m_iforceUpdate = ShoppingCartFragment.this;

                            Bundle args = new Bundle();
                            args.putSerializable("OrderSummary", orderSummary);
                            String promoCode = Cart.getInstance().getPromoCode();
                            promoCode.trim();
                            args.putBoolean("hasPromoCode", !promoCode.isEmpty());

                            promoCodeDialog.setArguments(args);
                            promoCodeDialog.show(getFragmentManager(), "PromoCodeDialog");

                        } catch (Exception ex) {
                            ErrorReporter.sendExceptionToGA(ex);
                        }
                    }
                });
            }


            // Shipping handling
            shippingHandleView = (TextView) view.findViewById(R.id.lblshippinghandle);


            // Shipping Upgrade text view
            upgradeTextView = (TextView) view.findViewById(R.id.payment_txtUpgrade);


            // DE shows the shipping-days text in primary black.
            if (RegionConfig.isDE()) {
                upgradeTextView.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.text_colors_primary_black));
            }


            // Upsells container
            upsellLayout = (LinearLayout) view.findViewById(R.id.upsellLayout);
            // Empty shopping cart label
            noProductsSubtotalView = (TextView) view.findViewById(R.id.no_products_subtotal);
            // shopping cart layout
            cartTopLayout = (LinearLayout) view.findViewById(R.id.shopping_cart_top_layout);

            // In case we got no cart items, we should hide subtotal pane and display empty cart text
            if (!hasCartItems()) {
                // An empty cart shows only the empty-cart text. updateOrder repeats this check on
                // each resume.
                noProductsSubtotalView.setVisibility(View.VISIBLE);
                cartTopLayout.setVisibility(View.GONE);
                noProductsSubtotalView.setText(RegionConfig.getString(R.string.empty_shopping_cart));
            } else {
                noProductsSubtotalView.setVisibility(View.GONE);
                cartTopLayout.setVisibility(View.VISIBLE);
            }


            // Tax layout
            taxLayout = (LinearLayout) view.findViewById(R.id.lblTaxLinearLayout);
            // Tax label
            taxView = (TextView) view.findViewById(R.id.lblTax);
            // Tax starts hidden; update shows it only in the US when the tax is non-zero.
            taxLayout.setVisibility(View.GONE);


            nameView = (TextView) view.findViewById(R.id.text_name);
            addressView = (TextView) view.findViewById(R.id.text_address);
            editAddressImage = (ImageView) view.findViewById(R.id.image_edit);
            // The activity is cast to ShoppingCartActivity, so this fragment expects to be hosted
            // there when editing the address.
            editAddressImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ShoppingCartActivity) getActivity()).editAddress();
                }
            });
            editAddressImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint({"NewApi", "ClickableViewAccessibility"})
                public boolean onTouch(View v, MotionEvent event) {
                    // Pressing dims the icon to half opacity and releasing restores it. Returning
                    // false lets the click listener still run.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            editAddressImage.setAlpha(.5f);
                        } else {
                            editAddressImage.setAlpha(125);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            editAddressImage.setAlpha(1f);
                        } else {
                            editAddressImage.setAlpha(255);
                        }
                    }
                    return false;
                }
            });


            // Fetches a Braintree client token in the background and stores it on the app only
            // when the result flag is true and the token is non-empty. Failures are ignored.
            FreePrintsAPI.getsInstance().getBtToken(new FreePrintsAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    Logger2.logDebug("ShoppingCartFragment", "onSuccess: breen tree token got");
                    if (response.optBoolean(HttpHelper.kResponseResult)) {
                        if (!TextUtils.isEmpty(response.optString("token"))) {
                            PurpleRainApp.getLastInstance().setBrainTreeToken(response.optString("token"));
                        }
                    }
                }

                @Override
                public void onFailed(JSONObject response) {
                }
            });

        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for home lets the host activity handle back navigation.
        if (item.getItemId() == android.R.id.home) {
            return false;//back button process by parent activity
        }
        if (item.getItemId() == R.id.navigate_next) {
            if (item.isEnabled()) {
                // The item is disabled during continueOperation and re-enabled afterwards. The
                // result is true whether or not the item was enabled.
                item.setEnabled(false);
                continueOperation(true);
                item.setEnabled(true);
                return true;
            }
        } else if (item.getItemId() == R.string.str_item_list) {
            // Only this id and navigate_next report as handled; other ids return false.
            openProductList();
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try {

            // Photo box check states are refreshed in Cart before the order is rebuilt below.
            Cart.getInstance().updatePhotoBoxCheckState();
            if (this.promoCodeContainer != null) {
                // After the hidden tap gesture has set the app flag, the promo code container
                // stays visible. Otherwise remote config decides.
                if (!PurpleRainApp.isRefreshing) {
                    this.promoCodeContainer.setVisibility(RemoteConfig.getTogglePromoCode() ? View.VISIBLE : View.GONE);
                } else {
                    this.promoCodeContainer.setVisibility(View.VISIBLE);
                }
            }


        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        // Every resume rebuilds the order and requests fresh prices. This runs before
        // super.onResume.
        updateOrder();
        super.onResume();
    }

    @Override
    protected void release() {
    }

    @SuppressLint("NewApi")
    public void setMode(ManageAddressActivity.Mode mode) {
        // Invalidating the menu makes onCreateOptionsMenu run again.
        addressMode = mode;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getActivity().supportInvalidateOptionsMenu();
        } else {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setupOrderInfoViaResponse(JSONObject response) {
        // Overwrites orderSummary with the server's values, including upsell items, shipping info
        // and totals, for update to display.
        CartOrderSummary.convertResponseToOrderInfo(response, orderSummary);

        // Only the first upgrade_matte_finish item is used. If none is found, the previous alert
        // state is kept.
        for (CartOrderSummary.UpsellItem item : orderSummary.upsellItems) {
            if (item.itemKey.equalsIgnoreCase("upgrade_matte_finish")) {
                returnCustomerAlert.returnCustomerMessage = item.alert;
                returnCustomerAlert.returnCustomerTitle = item.alertTitle;
                // Either a title or a message alone is enough to show the alert.
                returnCustomerAlert.hasReturnCustomerInfo = !TextUtils.isEmpty(returnCustomerAlert.returnCustomerTitle)
                        || !TextUtils.isEmpty(returnCustomerAlert.returnCustomerMessage);
                break;
            }
        }
    }

    /**
     * Shows the stored title and message with an OK button that only closes the dialog. Dialog
     * errors are printed and ignored.
     */
    protected void showReturnCustomerMatterAlert() {
        try {
            AlertDialog.Builder dlgBox = new AlertDialog.Builder(getActivity());
            String title = returnCustomerAlert.returnCustomerTitle;
            String msg = returnCustomerAlert.returnCustomerMessage;
            dlgBox.setTitle(title).setMessage(msg).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dlgBox.show();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }

    }

    protected void showShippingAlert(int shipping) {
        Logger2.logDebug(ShoppingCartFragment.class.getSimpleName(), "showShippingAlert--->" + shipping);
        // In the US the warning is skipped entirely.
        if (RegionConfig.isUS()) {
            return;
        }
        // only when the order has both easel and non-easel products
        if (shipping != 3) {
            return;
        }
        try {
            AlertDialog.Builder dlgBox = new AlertDialog.Builder(getActivity());
            String title = RegionConfig.getString(R.string.DLG_TITLE_EX_SHIPPING_EASEL);
            String msg = RegionConfig.getString(R.string.DLG_TEXT_EX_SHIPPING_EASEL);
            dlgBox.setTitle(title).setMessage(msg).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dlgBox.show();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Sums every size type quantity over all cart items. Example: two items with quantities 0 and
     * 0 give false, and one item with 1 unit gives true.
     */
    private boolean hasCartItems() {
        boolean hasCartItems = false;
        List<Cart.CartItem> items = Cart.getInstance().getItems();
        int quantity = 0;
        for (int i = 0; i < items.size(); i++) {
            Cart.CartItem item = items.get(i);
            for (String sizeType : item.getSizeList()) {
                quantity += item.getQuantity(sizeType);
            }
        }

        hasCartItems = (items.size() != 0 && quantity != 0);
        return hasCartItems;
    }

    /**
     * Redraws the screen from orderSummary after a price response. Existing rows are rebound with
     * discounted prices, rows not seen in this pass are hidden, upsells are refreshed, and the
     * subtotal, shipping, tax, discount, total, promo, continue-button and shipping-days labels
     * are set.
     */
    protected void update() {
        String freeSizeType = SizeTypeController.sharedController().getFreeSizeType();

        // Clear old rows
        ArrayList<String> itemsToRemove = new ArrayList<String>(itemRows.keySet());
        // Update rows
        for (SizeTypeDescription sizeType : sizeTypeDescriptions) {
            // Size types absent from the order are skipped before the free entry is checked, so
            // this pass handles a free row only when a regular entry of that size also exists.
            String sizeTypeKey = sizeType.sizeType;
            if (!orderSummary.cartItems.containsKey(sizeTypeKey)) {
                continue;
            }

            CartItem item = orderSummary.cartItems.get(sizeTypeKey);
            String title = SizeTypeController.sharedController().findSizeTypeDescription(item.sizeType).multiLineTitle;
            String str_free = RegionConfig.getString(R.string.strFREE);

            // In this pass the free row is rebound only if rebuildOrderSummary already created it.
            // The block after the loop handles the free entry by key either way.
            if (sizeTypeKey.compareToIgnoreCase(freeSizeType) == 0) {
                if (itemRows.containsKey("Free" + sizeTypeKey)) {
                    // Add free size type to display.
                    CartItem freeItem = orderSummary.cartItems.get("Free" + sizeTypeKey);
                    if (freeItem != null) {
                        if (freeItem.quantity > 0) {
                            itemsToRemove.remove("Free" + sizeTypeKey);
                            addCartItemRow(freeItem.quantity, item.sizeType, "Free" + sizeTypeKey, title, str_free,
                                    str_free, str_free,
                                    str_free);
                        }
                    }
                }
                if (!orderSummary.cartItems.containsKey(sizeTypeKey)) {
                    continue;
                }
            } else if (!orderSummary.cartItems.containsKey(sizeTypeKey)) {
                continue;
            }

            // Rows shown here use discountPrice and discountAmount from the server in both price
            // columns.
            if (item.quantity > 0) {
                itemsToRemove.remove(sizeTypeKey);
                addCartItemRow(item.quantity, item.sizeType, sizeTypeKey, title, RegionConfig.getRegionPrice(item.discountPrice),
                        RegionConfig.getRegionPrice(item.discountAmount), RegionConfig.getRegionPrice(item.discountPrice), RegionConfig.getRegionPrice(item.discountAmount));
            }
        }

        SizeTypeDescription sizeType = null;
        // Handles the free entry even when no regular entry of that size exists. The key is taken
        // off the removal list before the quantity check, so a zero-quantity free row keeps its
        // last state.
        if (orderSummary.cartItems.containsKey("Free" + freeSizeType)) {
            // Add free size type to display.
            CartItem freeItem = orderSummary.cartItems.get("Free" + freeSizeType);
            sizeType = SizeTypeController.sharedController().findSizeTypeDescription(freeItem.sizeType);
            if (sizeType != null) {
                String title = sizeType.multiLineTitle;
                String str_free = RegionConfig.getString(R.string.strFREE);

                itemsToRemove.remove("Free" + freeSizeType);
                if (freeItem != null && freeItem.quantity > 0) {
                    addCartItemRow(freeItem.quantity, freeItem.sizeType, "Free" + freeSizeType, title,
                            str_free, str_free, str_free, str_free);
                }
            }
        }


        //add gift box item
        String[] keys = orderSummary.cartItems.keySet().toArray(new String[0]);
        // As in the rebuild, only the first gift box key gets a row.
        for (int i = 0; i < keys.length; i++) {
            CartItem item = orderSummary.cartItems.get(keys[i]);
            if (SizeTypeController.isGiftBoxUpsellType(keys[i])) {
                if (item.quantity > 0) {
                    String title = UpsellProductRegistry.getInstance().getDisplayName(item.sizeType);
                    addCartItemRow(item.quantity, item.sizeType, item.sizeType, title, RegionConfig.getRegionPrice(item.discountPrice),
                            RegionConfig.getRegionPrice(item.discountAmount), RegionConfig.getRegionPrice(item.discountPrice), RegionConfig.getRegionPrice(item.discountAmount));
                }
                itemsToRemove.remove(item.sizeType);
                break;
            }
        }

        //Hides rows that are no longer in the cart.
        if (itemsToRemove.size() > 0) {
            // Stale rows are hidden, not removed, so a later bindCartItemRow can show them again.
            for (String key : itemsToRemove) {
                try {
                    LinearLayout view = itemRows.get(key);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }
            }
        }

        // Update upsell items
        refreshUpsellViews();


        // Subtotal
        TextView lblSubtotal = getView().findViewById(R.id.lblSubtotal);
        int shippingFeeColor;
        // A subtotal of zero or less shows the FREE text in red. Otherwise the price uses the
        // shipping-handle label's color.
        if (orderSummary.subtotalWithoutCode <= 0f) {
            setTextByIdSafe(R.id.lblSubtotal, RegionConfig.getString(R.string.TXT_FREE));
            shippingFeeColor = ContextCompat.getColor(getActivity(), R.color.shopping_cart_red_text);
            lblSubtotal.setTextColor(shippingFeeColor);
        } else {
            setTextByIdSafe(R.id.lblSubtotal, RegionConfig.getRegionPrice(orderSummary.subtotalWithoutCode));
            if (shippingHandleView != null) {
                shippingFeeColor = shippingHandleView.getCurrentTextColor();
                lblSubtotal.setTextColor(shippingFeeColor);
            }
        }


        // Shipping fee
        TextView shippingFeeView = (TextView) getView().findViewById(R.id.lblShipping);
        // A positive difference means shipping was reduced by a code. Example: 4.99 without code
        // and 0 with it gives 4.99, so 4.99 appears struck through next to FREE.
        float dif = orderSummary.shippingWithoutCode - orderSummary.shipping;
        if (dif < 0.0001f) {
            getView().findViewById(R.id.lblShippingOrg).setVisibility(View.INVISIBLE);
            setShippingFeeText(shippingFeeView);
        } else {
            getView().findViewById(R.id.lblShippingOrg).setVisibility(View.VISIBLE);
            setShippingFeeText(shippingFeeView);
            setStrikeThroughText(R.id.lblShippingOrg, R.id.lblShipping, RegionConfig.getRegionPrice(orderSummary.shippingWithoutCode));
        }

        // Tax
        if (RegionConfig.isUS()) {
            // Tax is shown in the US only when it is non-zero. In other regions the layout stays
            // as onCreateView left it.
            if (Float.compare(orderSummary.tax, 0) != 0) {
                taxLayout.setVisibility(View.VISIBLE);
                taxView.setText(RegionConfig.getRegionPrice(orderSummary.tax));
            } else {
                taxLayout.setVisibility(View.GONE);
            }
        }
        float discount = 0;
        // The discount is computed only when the gross total exceeds the total by at least 0.001.
        // Otherwise discount stays 0 and the section is hidden.
        if ((orderSummary.grossTotal - orderSummary.total) < 0.001f || (discount = CartOrderSummary.getDisocunt(orderSummary)) < 0.001f) {
            getView().findViewById(R.id.layout_discount).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
            final float finalDiscount = discount;
            // The discount text is posted to the main looper, so it is set after the current
            // layout pass.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setTextByIdSafe(R.id.lblDiscounttotal, "-" + RegionConfig.getRegionPrice(finalDiscount));
                }
            });
        }

        // Total
        {
            TextView tv = (TextView) getView().findViewById(R.id.lblGrandtotal);
            tv.setText(RegionConfig.getRegionPrice(orderSummary.total));
        }


        // Promo code text
        String promo = Cart.getInstance().getPromoCode();
        // A stored code is shown as is. Without one, the invite-code prompt appears when there is
        // neither a referral invite code nor a last order number; otherwise the promo-code prompt
        // appears. A null code leaves the label unchanged.
        if (promo != null) {
            promo = promo.trim();
            if (promoCodeView != null && !TextUtils.isEmpty(promo)) {
                promoCodeView.setText(promo);
            } else if (promoCodeView != null) {
                promoCodeView.setText(TextUtils.isEmpty(Account.getRefInviteCode()) && TextUtils.isEmpty(Account.getLastOrderNo()) ? R.string.str_shoppingcart_promo_invite_code : R.string.str_shoppingcart_promo_code);
            }
        }

        //promotion code desc
        if (orderSummary.overlayPromoDescription != null && !orderSummary.overlayPromoDescription.isEmpty()) {
            // Promo descriptions are shown by priority: overlay first, then deeplink, then user
            // code. If all are empty, the label is hidden.
            setVisibilityById(R.id.text_promo_code_info, true);
            setTextById(R.id.text_promo_code_info, orderSummary.overlayPromoDescription);
        } else if (orderSummary.deeplinkPromoDescription != null && !orderSummary.deeplinkPromoDescription.isEmpty()) {
            setVisibilityById(R.id.text_promo_code_info, true);
            setTextById(R.id.text_promo_code_info, orderSummary.deeplinkPromoDescription);
        } else if (orderSummary.userPromoDescription != null && !orderSummary.userPromoDescription.isEmpty()) {
            setVisibilityById(R.id.text_promo_code_info, true);
            setTextById(R.id.text_promo_code_info, orderSummary.userPromoDescription);
        } else {
            setVisibilityById(R.id.text_promo_code_info, false);
        }

        // A total below 0.001 turns the button into an uppercase pay label with a lock icon.
        // Otherwise it reads continue.
        if (orderSummary.total < 0.001f) {
            this.continueLabel.setText(RegionConfig.getString(R.string.strPay).toUpperCase());
            this.lockImage.setVisibility(View.VISIBLE);
        } else {
            this.continueLabel.setText(RegionConfig.getString(R.string.strContinue));
            this.lockImage.setVisibility(View.GONE);
        }

        // The exceeded notice follows the server's freeItemsExceeded count here, replacing the
        // local count used during the rebuild.
        if (orderSummary.freeItemsExceeded > 0) {
            this.lightTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_light, true);

            TextView textView = getView().findViewById(R.id.lblexceed);

            if (textView != null) {
                if (lightTypeface != null) {
                    textView.setTypeface(lightTypeface);
                }
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            TextView textView = getView().findViewById(R.id.lblexceed);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        String shippinginfo = null;
        // The server's shipping name and day range take priority. Otherwise the express or
        // standard name is used, with day ranges from remote config, depending on Cart's method.
        if (!TextUtils.isEmpty(orderSummary.shippingInfo.shippingName)) {
            this.shippingHandleView.setText(orderSummary.shippingInfo.shippingName);
            shippinginfo = String.format(RegionConfig.getString(R.string.arrive_days), orderSummary.shippingInfo.minShippingDays, orderSummary.shippingInfo.maxShippingDays);
        } else if (Cart.expressShipping.equalsIgnoreCase(Cart.getInstance().getShippingMethod())) {
            this.shippingHandleView.setText(RegionConfig.getString(R.string.strExpeditedShipping));
            shippinginfo = String.format(RegionConfig.getString(R.string.arrive_days), RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMin),
                    RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMax));
        } else {
            this.shippingHandleView.setText(RegionConfig.getString(R.string.strStandardShipping));
            shippinginfo = String.format(RegionConfig.getString(R.string.arrive_days), RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMin),
                    RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMax));
        }

        // A non-empty shippingText from the server replaces the day-range text.
        this.upgradeTextView.setText(shippinginfo);


        if (!TextUtils.isEmpty(orderSummary.shippingText)) {
            this.upgradeTextView.setText(orderSummary.shippingText);
        }
    }


    /**
     * Entry point for a full refresh. It re-applies Cart's shipping method, fills in the address,
     * rebuilds orderSummary with the variant chosen by the account's duplicate-free feature, and
     * starts a price request. Exceptions are reported, not thrown.
     */
    public void updateOrder() {
        try {
            // An empty cart skips the rebuild and price request and shows only the empty-cart
            // text.
            if (!hasCartItems()) {
                //如果购物车是空的走空购物车布局
                noProductsSubtotalView.setVisibility(View.VISIBLE);
                cartTopLayout.setVisibility(View.GONE);
                noProductsSubtotalView.setText(RegionConfig.getString(R.string.empty_shopping_cart));

                return;
            }

            // Re-applies the current method; anything other than express becomes standard.
            if (Cart.expressShipping.equals(Cart.getInstance().getShippingMethod())) {
                try {
                    setExpressShipping();
                } catch (Exception ex) {
                }
            } else {
                setStandardShipping();
            }
            // The address labels are filled before the rows so that they show even if the rebuild
            // throws.
            updateSelectedShippingToInfo();
            if (Account.isDuplicateFreeFeature()) {
                rebuildOrderSummaryDuplicateFree();
            } else {
                rebuildOrderSummary();
            }

            // This starts the request whose response ends in onOrderLoaded and update.
            forceUpdatePrice(false);
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    /**
     * Builds the shipping address line from Cart's address object; a null address leaves the
     * labels unchanged. Example outside FR and IT: 1 Main St, Springfield, IL and 62701 give "1
     * Main St, Springfield, IL 62701".
     */
    public void updateSelectedShippingToInfo() {
        Address shippingInfo = Cart.getInstance().getAddressObj();
        if (shippingInfo != null) {
            // name
            String name = "";
            // Missing name parts are skipped and trim removes stray spaces. A null first name with
            // last name Lee shows "Lee".
            if (shippingInfo.firstName != null) {
                name += shippingInfo.firstName;
            }
            if (shippingInfo.lastName != null) {
                name = name + " " + shippingInfo.lastName;
            }
            name = name.trim();
            nameView.setText(name);

            //address
            String address = "";
            if (!TextUtils.isEmpty(shippingInfo.address1)) {
                address = shippingInfo.address1 + ",";
            }
            if (!TextUtils.isEmpty(shippingInfo.address2)) {
                address = address + " " + shippingInfo.address2 + ",";
            }
            // FR and IT put the zip before the city. Example for FR: "1 rue X, 75001 Paris,"; IT
            // leaves out the trailing comma.
            if (!TextUtils.isEmpty(shippingInfo.city)) {
                if (RegionConfig.isFR() || RegionConfig.isIT()) {
                    address = TextUtils.isEmpty(shippingInfo.zip) ? address : address + " " + shippingInfo.zip;
                    address = address + " " + shippingInfo.city;
                } else {
                    address = address + " " + shippingInfo.city;
                }
                if (!RegionConfig.isIT()) {
                    address = address + ",";
                }

            } else {
                if (RegionConfig.isFR() || RegionConfig.isIT()) {
                    address = TextUtils.isEmpty(shippingInfo.zip) ? address : address + " " + shippingInfo.zip;
                }
            }

            // State and county follow the city, separated by spaces.
            if (!TextUtils.isEmpty(shippingInfo.state)) {
                address = address + " " + shippingInfo.state;
            }
            if (!TextUtils.isEmpty(shippingInfo.county)) {
                address = address + " " + shippingInfo.county;
            }

            // Outside FR and IT, the zip code goes at the end, after state and county.
            if (!RegionConfig.isFR() && !RegionConfig.isIT() && !TextUtils.isEmpty(shippingInfo.zip)) {
                if (RegionConfig.isFR()) {
                    address = shippingInfo.zip + " " + address;
                } else {
                    address = address + " " + shippingInfo.zip;
                }
            }
            // Only leading and trailing whitespace is trimmed, so a trailing comma from the city
            // step can remain.
            addressView.setText(address.trim());
        }
    }
}
