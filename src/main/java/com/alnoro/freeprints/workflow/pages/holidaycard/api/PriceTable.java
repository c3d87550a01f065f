/*
 * Holds a holiday-card price table and its promo settings in static fields, and turns them into
 * per-quantity price lists. update() requests the table through FreePrintsAPI. On success,
 * update(JSONObject) stores the die cuts, the A and B quantity tables, banner and image URLs,
 * colours and round-down flags. After a success or a failure, every registered PriceListener gets
 * priceReadyNow(). getPriceList and isRoundTotalDown read the A or B data depending on whether the
 * "HolidayCardPrice" variation is baseline. A later response that omits a key leaves that field at
 * its previous value.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.api;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceTable {
	/**
	 * Called after each fetch attempt, whether it succeeded or failed, and at registration time if
	 * the tables are already loaded, so an implementor should check isReady() before reading
	 * prices.
	 */
	public interface PriceListener {
		void priceReadyNow();
	};
	
	/**
	 * Die-cut entries matched by "id"; each carries "price"/"retail_price" for variation A and
	 * "priceB"/"retail_priceB" for variation B.
	 */
	private static JSONArray dieCuts;
	/**
	 * Maps an item key to its array of quantity tiers for the baseline variation; pointsB holds
	 * the same for the other variation.
	 */
	private static JSONObject points;
	private static JSONObject pointsB;
	/**
	 * Created lazily in regListener; being a set, registering the same listener twice still gives
	 * one callback per fetch.
	 */
	private static HashSet<PriceListener> listeners;
	private static String bannerA;
	private static String bannerB;
	private static String pcuInfo;
	private static String pcuNoThanks;

	private static String promoOverlay;

	private static String welcomeBtnColor;
	private static String welcomeBtnTextColor;
	private static String welcomeNoThanksColor;
	/**
	 * Changed only when the response has the matching key, and true only when that value is 1.
	 */
	private static boolean roundItemTotalDownA;
	private static boolean roundItemTotalDownB;

	/**
	 * Rounds to at most two decimals, forcing '.' as the separator so Double.valueOf can parse the
	 * text in any locale, e.g. 0.456 gives ".46", which parses to 0.46; if parsing fails the
	 * unrounded value is returned.
	 */
	public static double FormatTo2DecimalDouble(double value) {
		
		DecimalFormat twoDigit = null;
		try {
			Locale locale = Locale.getDefault();
			DecimalFormatSymbols customSymbols = new DecimalFormatSymbols(locale);
			customSymbols.setDecimalSeparator('.');
			twoDigit = new DecimalFormat(".##", customSymbols);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The fallback formatter uses the default locale, so its output may contain a comma; the
		// parse below then fails and the input comes back unchanged.
		String s = (twoDigit != null) ? twoDigit.format(value) : new DecimalFormat(".##").format(value);

		double r = 0;
		try {
			r = Double.valueOf(s);
		} catch (Exception e) {
			e.printStackTrace();
			r = value;
		}
		return r;
	}

	/**
	 * Same as the two-decimal version, but keeps up to four decimals; it is used on raw unit
	 * prices before they are summed.
	 */
	public static double FormatTo4DecimalDouble(double value) {
		DecimalFormat fourDigit = null;
		try {
			Locale locale = Locale.getDefault();
			DecimalFormatSymbols customSymbols = new DecimalFormatSymbols(locale);
			customSymbols.setDecimalSeparator('.');
			fourDigit = new DecimalFormat(".####", customSymbols);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String s = (fourDigit != null) ? fourDigit.format(value) : new DecimalFormat(".####").format(value);
		double r = 0;
		try {
			r = Double.valueOf(s);
		} catch (Exception e) {
			e.printStackTrace();
			r = value;
		}
		return r;
	}

	/**
	 * Replaces every "%@" in a URL with a device suffix, e.g. "banner%@.png" becomes
	 * "banner_aspect_ratio_2.png" on a PHONE_1x2 device, "banner_ipad.png" on PAD_3x4, and
	 * "banner.png" on any other type.
	 */
	private static String applyDeviceSuffix(String s) {
		if(s.contains("%@")) {
			String suffix = "";
			switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
				case PAD_3x4: {
					suffix = "_ipad";
				}
				break;
				case PHONE_1x2: {
					suffix = "_aspect_ratio_2";
				}
				break;
				default: {
				}
			}
			s = s.replace("%@", suffix);
		}
		return s;
	}

	/**
	 * Sent right after fp_pcu_enabled is saved, so local receivers of
	 * "refresh_holiday_card_status" can re-read that preference.
	 */
	public static void broadcastResultOfHolidayStatus() {
		Intent intent = new Intent();
		intent.setAction("refresh_holiday_card_status");
		LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
	}
	public static String getBannerAUrl()
	{
		return bannerA;
	}
	public static String getBannerBUrl()
	{
		return bannerB;
	}
	public static String getPcu_infoImageUrl() {
		return pcuInfo;
	}

	public static String getPcu_nothanksImageUrl() {
		return pcuNoThanks;
	}

	public static String getPromoOverlayUrl() {
		return promoOverlay;
	}
	public static String getPcu_welcome_btn_color() {
		return welcomeBtnColor;
	}

	public static String getPcu_welcome_btn_text_color() {
		return welcomeBtnTextColor;
	}
	public static String getPcu_welcome_no_thanks_color() {
		return welcomeNoThanksColor;
	}

	public static boolean isRoundTotalDown(){
		if(AorBTestHelper.getInstance().isVariationBaseline("HolidayCardPrice")) {
			return roundItemTotalDownA;
		}
		return roundItemTotalDownB;
	}

	/**
	 * One tier: the minimum quantity and the total retail and sale prices for that quantity, not
	 * unit prices.
	 */
	public static class QuantityPrice
	{
		public int minQty;
		public double totalRetailPrice;
		public double totalSalePrice;
	}

	/**
	 * Returns null when the current variation's table is not loaded, or when no array can be found
	 * for the item. An unknown item falls back to the array under the first key that the iterator
	 * yields. Tiers that fail to parse are reported and skipped.
	 */
	public static QuantityPrice[] getPriceList(String item, String dieCutId)
	{
		/// local Die cut prices
		double dieCutSalePrice = 0;
		double dieCutRetailPrice = 0;
		// Only the first entry whose id matches is used. A missing price field leaves that die-cut
		// price at 0, and no match adds nothing.
		if (dieCutId != null && dieCuts != null)
		{
			for ( int j=0; j< dieCuts.length(); j++ )
			{
				try {
					JSONObject subItem = dieCuts.getJSONObject(j);
					if (!subItem.has("id") || !subItem.getString("id").equals(dieCutId)) {
						continue;
					}
					try {
						String salePrice = null;
						String retailPrice = null;
						if (AorBTestHelper.getInstance().isVariationBaseline("HolidayCardPrice")) {
							salePrice = subItem.optString("price");
							if (!TextUtils.isEmpty(salePrice))
								dieCutSalePrice = Double.parseDouble(salePrice);
							retailPrice = subItem.optString("retail_price");
							if (!TextUtils.isEmpty(retailPrice))
								dieCutRetailPrice = Double.parseDouble(retailPrice);
						} else {
							salePrice = subItem.optString("priceB");
							if (!TextUtils.isEmpty(salePrice))
								dieCutSalePrice = Double.parseDouble(salePrice);
							retailPrice = subItem.optString("retail_priceB");
							if (!TextUtils.isEmpty(retailPrice))
								dieCutRetailPrice = Double.parseDouble(retailPrice);
						}
						if (dieCutSalePrice != 0) {
							dieCutSalePrice = FormatTo4DecimalDouble(dieCutSalePrice);
						}
						if (dieCutRetailPrice != 0) {
							dieCutRetailPrice = FormatTo4DecimalDouble(dieCutRetailPrice);
						}
						break;
					} catch (Exception e1) {
						TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Holiday Card Quantity", "getPriceList-e1", ServerUrls.getInstallID() + ", " + e1.getMessage() + e1.toString(), 1L);
						// A parse failure ends the search, keeping any die-cut price already
						// parsed from this entry.
						break;
					}
				} catch (JSONException e2) {
					TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Holiday Card Quantity", "getPriceList-e2", ServerUrls.getInstallID() + ", " + e2.getMessage() + e2.toString(), 1L);
				}
			}
		}
		JSONArray list = null;
		if(AorBTestHelper.getInstance().isVariationBaseline("HolidayCardPrice")){
			if (points == null)
				list = null;
			else
			{
				list = points.optJSONArray(item);
				if (list == null) {
					// return the first list
					Iterator<String> it = points.keys();
					if (it.hasNext()) {
						list = points.optJSONArray(it.next());
					}
				}
			}
		}else {
			if (pointsB == null)
				list = null;
			else {
				list = pointsB.optJSONArray(item);
				if (list == null) {
					// return the first list
					Iterator<String> it = pointsB.keys();
					if (it.hasNext()) {
						list = pointsB.optJSONArray(it.next());
					}
				}
			}
		}
		if (list == null)
		{
			return null;
		}
		ArrayList<QuantityPrice> qList = new ArrayList<QuantityPrice>();
		
		for ( int i=0; i< list.length(); i++ )
		{
			try {
				JSONObject subItem = list.getJSONObject(i);
				QuantityPrice q = new QuantityPrice();
				// optInt yields 0 when "min_qty" is absent, which makes both totals 0; a missing
				// price string instead throws, and the tier is dropped.
				q.minQty = subItem.optInt("min_qty");
				Double retailPrice = Double.parseDouble(subItem.getString("retail_price"));
				retailPrice = FormatTo4DecimalDouble(retailPrice);
				Double salePrice = Double.parseDouble(subItem.getString("sale_price"));
				salePrice = FormatTo4DecimalDouble(salePrice);
				// The unit price plus the die-cut price is rounded to two decimals and then
				// multiplied, e.g. retail 0.85 plus die cut 0.10 is 0.95, and 0.95 × 20 gives
				// 19.0.
				q.totalRetailPrice = q.minQty * FormatTo2DecimalDouble((retailPrice + dieCutRetailPrice));
				q.totalSalePrice = q.minQty * FormatTo2DecimalDouble((salePrice + dieCutSalePrice));
				// Rounded again because the multiplication can leave binary fractions such as
				// 18.999999.
				q.totalRetailPrice = FormatTo2DecimalDouble(q.totalRetailPrice);
				q.totalSalePrice = FormatTo2DecimalDouble(q.totalSalePrice);
				qList.add(q); 
			} catch (Exception e) {
				TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Holiday Card Quantity", "getPriceList-e3", ServerUrls.getInstallID() + ", " + e.getMessage() + e.toString(), 1L);
			}
		}
		return qList.toArray(new QuantityPrice[0]);
	}

	/**
	 * When the tables are already loaded, the listener is called synchronously before it is added,
	 * so it may receive a second call after the next update().
	 */
	public static void regListener(PriceListener l)
	{
		if (listeners == null)
		{
			listeners = new HashSet<PriceListener>();
		}
		if (isReady())
			l.priceReadyNow();
		if (! listeners.contains(l))
			listeners.add(l);
	}
	public static void unregListener(PriceListener l)
	{
		if (listeners != null && listeners.contains(l))
		{
			listeners.remove(l);
		}
	}
	
	/**
	 * All three tables must be present, so a response without "die_cuts", or one with "result"
	 * false, keeps this false.
	 */
	public static boolean isReady()
	{
		return (points != null && pointsB != null && dieCuts != null);
	}
	
	/**
	 * Asynchronous; on failure the stored tables are left as they were, and listeners are still
	 * notified so they can stop waiting.
	 */
	public static void update()
	{
		FreePrintsAPI.getsInstance().getHCPriceTable(new FreePrintsAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				PriceTable.update(jsonObject);

				if (listeners != null)
				{
					for(PriceListener l:listeners)
					{
						l.priceReadyNow();
					}
				}
			}

			@Override
			public void onFailed(JSONObject jsonObject) {
				if (listeners != null)
				{
					for(PriceListener l:listeners)
					{
						l.priceReadyNow();
					}
				}
			}
		});
	}
	
	/**
	 * A null response only logs a failure event. A missing or non-boolean "result" returns with
	 * nothing changed, while false clears the three price tables but keeps banners and settings.
	 * An exception partway through the second block leaves the earlier fields updated and the
	 * later ones untouched.
	 */
	public static void update(JSONObject info)
	{
		if (info != null)
		{
			TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Holiday Card", "Price Table Download success", HolidayCardCart.getInstance().getGuid(), 1L, false);
			Logger2.logInfo("PriceTable", info.toString());
			try {
				if (! info.getBoolean("result"))
				{
					dieCuts = null;
					points = null;
					pointsB = null;
					return;
				}
			} catch (JSONException e) {
				return;
			}
			try {
				boolean hasDieCuts = info.has("die_cuts");
				if (hasDieCuts) {
					dieCuts = info.getJSONArray("die_cuts");
				}
				boolean hasPoints = info.has("points");
				if (hasPoints) {
					points = info.getJSONObject("points");
				}
				boolean hasPointsB = info.has("pointsB");
				if (hasPointsB) {
					pointsB = info.getJSONObject("pointsB");
				}
				boolean hasBannerA = info.has("bannerA");
				if (hasBannerA) {
					bannerA = info.getString("bannerA");
                    bannerA = applyDeviceSuffix(bannerA);
				}
				boolean hasBannerB = info.has("bannerB");
				if (hasBannerB) {
					bannerB = info.getString("bannerB");
                    bannerB = applyDeviceSuffix(bannerB);
				}

				boolean hasPcuEnabled = info.has("fp_pcu_enabled");
				if (hasPcuEnabled) {
					int pcuEnabled = info.optInt("fp_pcu_enabled");
					// Stored as true only for the value 1, and the status broadcast is sent only
					// after the preference has been written.
					AppPreferences.instance().putBoolean("fp_pcu_enabled", pcuEnabled == 1);
					broadcastResultOfHolidayStatus();
				}

				boolean hasPcuInfo = info.has("pcu_info");
				if (hasPcuInfo) {
					pcuInfo = info.optString("pcu_info");
				}
				// On PHONE_1x2 and PAD_3x4 devices, the device-specific key overrides the generic
				// "pcu_info"; if that key is absent, getString throws and the generic value stays.
				try {
					switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
						case PHONE_1x2: {
							pcuInfo = info.getString("pcu_info_aspect_ratio_2");
						}
						break;
						case PAD_3x4: {
							pcuInfo = info.getString("pcu_info_ipad");
						}
						break;

					}
				} catch (JSONException e) {
				}

				boolean has_pcu_nothanks = info.has("pcu_nothanks");
				if (has_pcu_nothanks) {
					pcuNoThanks = info.optString("pcu_nothanks");
				}

				boolean has_pcu_promo_overlay = info.has("webview_promo_overlay");
				if (has_pcu_promo_overlay) {
					promoOverlay = info.optString("webview_promo_overlay");
				}

				boolean hasRoundTotalDownA = info.has("price_a_round_item_total_down");
				if(hasRoundTotalDownA){
					int roundDown = info.optInt("price_a_round_item_total_down");
					roundItemTotalDownA = (roundDown == 1);
				}
				boolean hasRoundTotalDownB = info.has("price_b_round_item_total_down");
				if(hasRoundTotalDownB){
					int roundDown = info.optInt("price_b_round_item_total_down");
					roundItemTotalDownB = (roundDown == 1);
				}

				if (info.has("pcu_welcome_btn_color")) {
					welcomeBtnColor = info.optString("pcu_welcome_btn_color");
				}

				if (info.has("pcu_welcome_btn_text_color")) {
					welcomeBtnTextColor = info.optString("pcu_welcome_btn_text_color");
				}

				if (info.has("pcu_welcome_no_thanks_color")) {
					welcomeNoThanksColor = info.optString("pcu_welcome_no_thanks_color");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Holiday Card", "Price Table Download failed", HolidayCardCart.getInstance().getGuid(), 1L, false);
		}
	}

}
