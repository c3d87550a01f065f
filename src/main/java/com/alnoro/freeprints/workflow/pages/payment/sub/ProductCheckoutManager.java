/*
 * Holds the checkout enums and hands out one CheckoutFactory per CHECKOUT kind, creating each on
 * first request and caching it in a static map. Callers then use the returned factory's payByX
 * methods. The PRODUCT value they pass selects the cart file and the upsell flag inside the
 * factories.
 */
package com.alnoro.freeprints.workflow.pages.payment.sub;

import java.util.HashMap;

public class ProductCheckoutManager {
	/**
	 * A global flag, true by default, that changes only through setFilterSquarePhotos.
	 */
	static boolean shouldFliterSquarePhotos = true;

	/**
	 * Returns true only for the 4x6 and 5x7 upsell frames.
	 */
	public static boolean isFrame(ProductCheckoutManager.PRODUCT product) {
		return product == ProductCheckoutManager.PRODUCT.UPSELL_FRAME_4x6 || product == ProductCheckoutManager.PRODUCT.UPSELL_FRAME_5x7;
	}

	public static void setFilterSquarePhotos(boolean filter){
		ProductCheckoutManager.shouldFliterSquarePhotos = filter;
	}

	public static enum PAYMENTMETHOD {
		UNKNOWN, CREDIT_CARD, PAYPAL, ELV, CAB, ThreeDSecure, KLARNA, GOOGLE_WALLET, ANDROID_PAY, SOFORT, SEPA
	}

	public static enum PRODUCT {
		NORMAL_CART, UPSELL_FRAME_4x6, UPSELL_FRAME_5x7, UPSELL_EASEL, UPSELL_GIFT_BOX, UPSELL_HOLIDAY_CARD, UPSELL_CANVAS, UPSELL_PHOTO_BOOK, UPSELL_PHOTO_BOOK_GIF, UPSELL_T_SHIRT, UPSELL_PILLOW, UPSELL_PLATE, UPSELL_WALL_FRAME, UPSELL_POSTER, UPSELL_TOTE, UPSELL_MUG, UPSELL_ACRYLIC, UPSELL_ORNAMENT, UPSELL_JOURNAL, UPSELL_GROCERY, UPSELL_PUZZLE, UPSELL_PCA, UPSELL_TILES, UPSELL_ALL
	}

	public static enum CHECKOUT {
		PRECHECK, NORMAL, UPSELL, UPSELL_ASK_PRICE, HOLIDAY_CARD, UPDATE_CART
	}

	/**
	 * The unlocked lookup returns a cached factory directly, and the locked second lookup keeps
	 * two threads from both creating one. Example: the first NORMAL request creates and stores a
	 * NormalCheckoutFactory, and every later NORMAL request returns that same instance. A null
	 * argument gets past both lookups and throws NullPointerException at the switch.
	 */
	public static CheckoutFactory getCheckoutFactory(CHECKOUT checkout) {
		if (checkoutFactorys.get(checkout) == null) {
			synchronized (CheckoutFactory.class) {
				if (checkoutFactorys.get(checkout) == null) {
					CheckoutFactory p;
					switch (checkout) {
						case PRECHECK:
							p = new PreCheckoutFactory();
							break;
						case UPSELL:
							p = new UpsellCheckoutFactory();
							break;
						case NORMAL:
							p = new NormalCheckoutFactory();
							break;
						case HOLIDAY_CARD:
							p = new HolidayCardCheckoutFactory();
							break;
						case UPSELL_ASK_PRICE:
							p = new UpsellAskPriceFactory();
							break;
						case UPDATE_CART:
							p = new UpdateCartCheckoutFactory();
							break;
						// No current constant reaches this branch, since all six are listed; it
						// falls back to the normal factory.
						default:
							p = new NormalCheckoutFactory();
							break;
					}
					checkoutFactorys.put(checkout, p);
				}
			}
		}
		return checkoutFactorys.get(checkout);
	}

	private static HashMap<CHECKOUT, CheckoutFactory> checkoutFactorys = new HashMap<CHECKOUT, CheckoutFactory>();
}
