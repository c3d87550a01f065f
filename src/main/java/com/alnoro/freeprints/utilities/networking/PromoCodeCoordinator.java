/*
 * Chooses which automatic promo code (deep link, notification or promo overlay) goes into the
 * Cart, and reacts when a code fails or an order is paid. preSetPromoCode applies a fixed
 * priority: a code the user typed blocks all three sources, a deep-link code blocks the other two,
 * and a notification code blocks the overlay. The three failure flags are the only instance state.
 * processPromoCodeFailed sets the flag for the failed source and clears the other two, so the next
 * preSetPromoCode skips just that source. The static RemovePromoAfterPayment clears the codes and
 * sets the overlay-applied flags that preSetPromoCode checks.
 */
package com.alnoro.freeprints.utilities.networking;

import android.text.TextUtils;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.DeepLinkManager;

/**
 * Decides which promo code source (deep link, notification or promo overlay) is applied.
 */
public class PromoCodeCoordinator {
    /**
     * Failure flags start false and change only in processPromoCodeFailed; after a failure with a
     * reason other than 5 and a known type, exactly one of them is true.
     */
    public boolean deepLinkPromoFailed = false;
    public boolean notificationPromoFailed = false;
    public boolean overlayPromoFailed = false;

    private static final String TAG = "j";

    public static void RemovePromoAfterPayment() {
        //clear the saved promo overlay log if user submit order
        PromoOverlayLog.getInstance().removeLoggingInfo();

        // This is read before currentPromoCode is blanked below; read afterwards it would always
        // be false and the overlay flags could be set even when a deep-link code paid for the
        // order.
        boolean bHadPromoCode = DeepLinkManager.sharedController().currentPromoCode != null
                && DeepLinkManager.sharedController().currentPromoCode.length() > 0;

        DeepLinkManager.sharedController().setAllPromoCodeApplied();
        DeepLinkManager.sharedController().save();
        DeepLinkManager.sharedController().currentPromoCode = "";

        PromoCodeManager.sharedController().removePromoCode();

        // The overlay counts as used only when no deep-link code was in effect, the overlay is
        // active and in use by the cart, and it has not already been applied.
        if (!bHadPromoCode && PromoOverlayController.getInstance().isActiveForApply()
                && Cart.getInstance().isUsingPromoOverlay()
                && !PromoOverlayController.getInstance().hasAppliedCurrentPromoOverlay()
                && !PromoOverlayController.getInstance().hasAppliedPromoOverlayOnCurrentLaunch()) {
            PromoOverlayController.getInstance().setHasAppliedCurrentPromoOverlay(true);
            PromoOverlayController.getInstance().setHasAppliedPromoOverlayOnCurrentLaunch(true);
        }
        // First launch or new customer sets both flags regardless of the check above.
        if(PromoOverlayController.getInstance().isFirstLaunch()||PromoOverlayController.getInstance().isNewCustomer()){
            PromoOverlayController.getInstance().setHasAppliedCurrentPromoOverlay(true);
            PromoOverlayController.getInstance().setHasAppliedPromoOverlayOnCurrentLaunch(true);
        }
    }

    /**
     *  Picks which promo code is used, based on priority.
     */
    public void preSetPromoCode() {
        // Any non-empty typed code suppresses all three automatic sources; each else branch writes
        // "" so a code picked by an earlier call does not stay in the Cart.
        boolean hasUserTypePromo = !TextUtils.isEmpty(Cart.getInstance().getPromoCode());

        //order: deeplink->notification->promooverlay
        if (!deepLinkPromoFailed && !hasUserTypePromo
                && DeepLinkManager.sharedController().hasActivePromoCode()) {
            Cart.getInstance().setDeepLinkPromoCode(DeepLinkManager.sharedController()
                    .getPromoCode());
            DeepLinkManager
                    .sharedController()
                    .currentPromoCode = DeepLinkManager.sharedController().getPromoCode();
        } else {
            Cart.getInstance().setDeepLinkPromoCode("");
        }
        // The field decides, not this call's branch: a value left by an earlier call still blocks
        // the notification and overlay codes until processPromoCodeFailed or
        // RemovePromoAfterPayment blanks it.
        boolean hasDeeplinkPromo = DeepLinkManager.sharedController().currentPromoCode != null
                && DeepLinkManager.sharedController().currentPromoCode.length() > 0;
        if (!notificationPromoFailed && !hasUserTypePromo && !hasDeeplinkPromo
                && PromoCodeManager.sharedController().hasActivePromoCode()) {
            Cart.getInstance().setNotificationPromoCode(
                    PromoCodeManager.sharedController().getPromoCode());
            PromoCodeManager
                    .sharedController()
                    .secondaryPromoCode = PromoCodeManager.sharedController().getPromoCode();
        } else {
            Cart.getInstance().setNotificationPromoCode("");
        }
        // Likewise a secondaryPromoCode left by an earlier call still blocks the overlay;
        // processPromoCodeFailed for "notification_promocode" blanks it.
        boolean hasNotificationPromo = PromoCodeManager.sharedController().secondaryPromoCode != null
                && PromoCodeManager.sharedController().secondaryPromoCode.length() > 0;

        boolean hasLaunchedOverlay = DeepLinkManager.sharedController().hasLaunchedOverlay();
        boolean overrideNewUser = DeepLinkManager.sharedController().isOverrideNewUser();
        // Besides the priority checks, the overlay is skipped when the deep-link manager reports a
        // launched overlay or a new-user override.
        if (!overlayPromoFailed && !hasUserTypePromo && !hasDeeplinkPromo && !hasNotificationPromo
                && PromoOverlayController.getInstance().isActiveForApply()
                && !PromoOverlayController.getInstance().hasAppliedCurrentPromoOverlay()
                && !PromoOverlayController.getInstance().hasAppliedPromoOverlayOnCurrentLaunch()
                && !hasLaunchedOverlay && !overrideNewUser) {
            Cart.getInstance().setPromoOverlayCode(PromoOverlayController.getInstance().getPromoCode());
        } else {
            Cart.getInstance().setPromoOverlayCode("");
        }
    }

    /**
     *  Handle some logic after promo code failed and decide what to do next.
     * Returns 0 when the promo type was handled,
     * 2 for an unknown promo type with failure reason 5,
     * 1 for an unknown promo type otherwise.
     */
    public int processPromoCodeFailed(int promoCodeFailedReason, String promoType) {
        // Reason 5: mark the failed code of this type as applied, or revoke the overlay
        if (5 == promoCodeFailedReason) {
            // promoType must be non-null, since equalsIgnoreCase is called on it; matching ignores
            // case, so (5, "Overlay") revokes the overlay and returns 0. Reason 5 leaves the
            // failure flags and Cart codes untouched.
            if (promoType.equalsIgnoreCase("deeplink")) {
                DeepLinkManager.sharedController().setCurrentPromoCodeApplied();
                DeepLinkManager.sharedController().save();
                return 0;
            }
            else if (promoType.equalsIgnoreCase("notification_promocode")) {
                PromoCodeManager.sharedController().setCurrentPromoCodeApplied();
                PromoCodeManager.sharedController().save();
                return 0;
            }
            else if (promoType.equalsIgnoreCase("overlay")) {
                PromoOverlayController.getInstance().revokePromoOverlay();
                return 0;
            }
            return 2;
        }

        // Example: (3, "deeplink") blanks the cart deep-link code and currentPromoCode and sets
        // only deepLinkPromoFailed, so the next preSetPromoCode skips the deep link and may pick
        // the notification code. An unknown type leaves all flags unchanged.
        if(promoType.equalsIgnoreCase("deeplink")){
            Cart.getInstance().setDeepLinkPromoCode("");
            DeepLinkManager.sharedController().currentPromoCode = "";
            deepLinkPromoFailed = true;
            overlayPromoFailed = false;
            notificationPromoFailed = false;
            return 0;
        }
        else if (promoType.equalsIgnoreCase("notification_promocode")) {
            Cart.getInstance().setNotificationPromoCode("");
            PromoCodeManager.sharedController().secondaryPromoCode = "";
            deepLinkPromoFailed = false;
            overlayPromoFailed = false;
            notificationPromoFailed = true;
            return 0;
        }
        else if (promoType.equalsIgnoreCase("overlay")) {
            Cart.getInstance().setPromoOverlayCode("");
            deepLinkPromoFailed = false;
            overlayPromoFailed = true;
            notificationPromoFailed = false;
            return 0;
        }

        return 1;

    }

	/**
	 * Clearing the typed code makes hasUserTypePromo false, so the next preSetPromoCode can apply
	 * the automatic sources again.
	 */
	public void processUserPromoCodeFailed(){
		Cart.getInstance().setPromoCode("");
	}
}
