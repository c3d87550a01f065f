/*
 * Stores the holiday card cart on disk as .csl card files and .psl photo files, and caches
 * rendered text images as base64 text under a hash of the text's rendering settings. A lazily
 * created singleton restores the stored cart when it is built and keeps the PCU prompt state
 * (shown flag, last holiday id and last choice) in app preferences. New choices are posted to the
 * server and sent as tracker events. Clearing the cart deletes the files and then resets the
 * in-memory cart and its GUID.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.model;

import android.text.TextUtils;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.JsonFileUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * This class is used for reading and writing the cache file, and relates with app preferences. It loads the previous cache under application's
 * data folder.
 */

public class CardCacheManager {
	
	/**
	 * The value passed to the server when a holiday card view is tracked, showing where the user
	 * came from; the default is pcu.
	 */
	public enum SOURCE {
		drawer, 
		drawer_holidaycard, 
		pcu, 
		mydeals, 
		pcu_deeplink,
		promo_overlay,
		push_notification
		}

	/**
	 * Choice codes stored under "lastClicked". setLastClicked maps them to the strings below, and
	 * NONE_CLICKED falls back to the SEEN string just like SEEN_SCREEN.
	 */
	public static final int NONE_CLICKED = 0;
	public static final int NO_THANKS_CLICKED = 1;
	public static final int SAVE_LATER_CLICKED = 2;
	public static final int PURCHASE_CLICKED = 3;
	public static final int SEEN_SCREEN = 4;
	private static final String STR_NO_THANKS_CLICKED = "NOTHANKS";
	private static final String STR_SAVE_LATER_CLICKED = "SAVE4LATER";
	private static final String STR_PURCHASE_CLICKED = "PURCHASED";
	private static final String STR_SEEN_SCREEN = "SEEN";
	/**
	 * Created on the first getInstance call without locking.
	 */
	private static CardCacheManager instance;
	private boolean hasStoredCard;
	private boolean pcuShown;
	
	private int lastClicked = 0;
	private String lastHolidayId;
	private SOURCE source = SOURCE.pcu;
	
	private boolean hasLoaded;

	/**
	 * Building the singleton reads the cart files at once, so the first getInstance call fills
	 * HolidayCardCart.
	 */
	private CardCacheManager() {
		hasStoredCard = loadCartItems();
		pcuShown = getPCUShown();
		lastClicked = AppPreferences.instance().getInt("lastClicked", NONE_CLICKED);
		lastHolidayId = AppPreferences.instance().getString("lastHolidayId", "");
	}

	/**
	 * The key must be built from the same seven values, in the same order, as in
	 * getCachedTextImage for a later lookup to hit. For example "Hi", "Arial", 300, 100, ... is
	 * formatted as "Hi-Arial-300-100-..." and then hashed. The number format follows the default
	 * locale.
	 */
	public static boolean addCachedTextImage(String text, String fontName, int width, int height, String colorARGB, String aligment, String typeFace, String base64Image) {
		try {
			String key = HashUtils.getStringHash(String.format(Locale.getDefault(), "%s-%s-%d-%d-%s-%s-%s", HolidayCardCart.filterText(text),
					fontName, width, height, colorARGB, aligment, typeFace));
			String path = HolidayCardCart.getInstance().getCardCacheDirPath(PurpleRainApp.getLastInstance()) + key + ".image";
			File path2 = new File(path);
			// An existing file is removed and recreated so the write replaces the old image
			// instead of adding to it. Any failure is reported and returns false.
			if (path2.exists()) {
				path2.delete();
				path2.createNewFile();
			}
			FileUtils.write(path2, base64Image, "UTF-8");
			return true;
		} catch (Exception ex) {
			ErrorReporter.sendExceptionToGA(ex);
			return false;
		}
	}

	/**
	 * Also resets the overlay-prompted flag so the overlay dialog can prompt again.
	 */
	public static void clearCardItems() {
		try {
			AppPreferences.instance().putBoolean(HolidayCardCart.kOverlayDialogPrompted, false);
			String path = HolidayCardCart.getInstance().getCardCacheDirPath(PurpleRainApp.getLastInstance());
			File path2 = new File(path);
			if (path2.exists() && path2.isDirectory()) {
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File arg0, String arg1) {
						return arg1.endsWith(".csl");
					}
				};
				String[] fileNames = path2.list(filter);
				// A file that will not delete is only logged and the loop goes on, so some .csl or
				// .psl files may remain.
				for (String name : fileNames) {
					try {
						boolean result = new File(path2 + "/" + name).delete();
						if(!result){
							ErrorReporter.error("Card Item delete failed by : " + name);
						}
					} catch (Exception ex) {
						ErrorReporter.error("Card Item delete failed by : " + name);
					}
				}

				FilenameFilter filter2 = new FilenameFilter() {
					@Override
					public boolean accept(File arg0, String arg1) {
						return arg1.endsWith(".psl");
					}
				};
				String[] fileNames2 = path2.list(filter2);
				for (String name2 : fileNames2) {
					try {
						boolean result = new File(path2 + "/" + name2).delete();
						if(!result){
							ErrorReporter.error("Photo Item delete failed by : " + name2);
						}
					} catch (Exception ex) {
						ErrorReporter.error("Photo Item delete failed by : " + name2);
					}
				}
			}
		}catch (Exception ex) {
			ErrorReporter.error(ex.toString());
			String dir = PurpleRainApp.getLastInstance().getFileStreamPath("HolidayCardItems").getPath();
			File file = new File(dir);
			CardCacheManager.recursionDeleteFile(file);
		}
		finally{
			HolidayCardCart.getInstance().resetCartGUID();
			HolidayCardCart.getInstance().clear();
		}
	}

	public static String getCachedTextImage(String text, String fontName, int width, int height, String colorARGB, String aligment, String typeFace) {
		String key = HashUtils.getStringHash(String.format(Locale.getDefault(), "%s-%s-%d-%d-%s-%s-%s", HolidayCardCart.filterText(text), fontName,
				width, height, colorARGB, aligment, typeFace));
		String path = HolidayCardCart.getInstance().getCardCacheDirPath(PurpleRainApp.getLastInstance()) + key + ".image";
		File path2 = new File(path);
		if (path2.exists()) {
			InputStreamReader reader = null;
			try {
				FileInputStream fis = new FileInputStream(path2);
				String line = null;
				reader = new InputStreamReader(fis);
				BufferedReader buffreader = new BufferedReader(reader);
				StringBuilder text2 = new StringBuilder();
				// Lines are joined without separators, which suits base64 text that holds no
				// meaningful line breaks. Returns null when the file is missing or cannot be read.
				while ((line = buffreader.readLine()) != null) {
					text2.append(line);
				}
				reader.close();
				return text2.toString();
			} catch (Exception ex) {
				ErrorReporter.sendExceptionToGA(ex);
				return null;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ex) {
						ErrorReporter.error(ex.toString());
					}
				}
			}
		}
		return null;
	}

	public static CardCacheManager getInstance() {
		if (instance == null)
			instance = new CardCacheManager();
		return instance;
	}

	private boolean getPCUShown() {
		return AppPreferences.instance().getBoolean("hasHCPCUShown", false);
	}
	
	private void postChoice(HashMap<String, String> map) {
		FreePrintsAPI.getsInstance().updatePCUChoice(map, new FreePrintsAPI.APICallBack() {
			
			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logDebug("UPDATE_CUSTOM_TYPE", "SUCCESS");
			}
			
			@Override
			public void onFailed(JSONObject json) {
				Logger2.logDebug("UPDATE_CUSTOM_TYPE", "FAILED");
			}
		});
	}

	/**
	 * Deletes depth-first: files first, then each directory after its children. A directory whose
	 * listing is null or empty is deleted directly.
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
	
	public void clearLastClicked() {
		lastHolidayId = "";
		lastClicked = NONE_CLICKED;
		AppPreferences.instance().remove("lastClicked");
		AppPreferences.instance().remove("lastHolidayId");
	}
	
	public int getLastClicked() {
		return lastClicked;
	}
	
	public String getLastHolidayId() {
		return lastHolidayId;
	}
	
	public SOURCE getSource() {
		return source;
	}

	/**
	 * Only the US, UK and IE regions report the stored flag; every other region always gets false.
	 */
	public boolean hasPCUShown() {
		if (RegionConfig.isUS() || RegionConfig.isUK() || RegionConfig.isIE()) {
			return pcuShown;
		} else {
			return false;
		}
	}

	/**
	 * Sets hasStoredCard to true when at least one .csl file exists, even if some or all of them
	 * fail to parse. A bad file is reported and skipped. A missing directory is created and counts
	 * as no stored card.
	 */
	public boolean loadCartItems() {
		try {
			// An empty restored GUID sets the flag to false, but the scan below still runs and
			// overwrites it.
			if(TextUtils.isEmpty(HolidayCardCart.getInstance().restoreCartGUID())){
				hasStoredCard = false;
			}			
			String path = HolidayCardCart.getInstance().getCardCacheDirPath(PurpleRainApp.getLastInstance());
			File path2 = new File(path);
			if (path2.exists() && path2.isDirectory()) {
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File arg0, String arg1) {
						return arg1.endsWith(".csl");
					}
				};
				String[] fileNames = path2.list(filter);
				if (fileNames.length > 0) {
					for (String name : fileNames) {
						try {
							JSONObject fJson = JsonFileUtils.getJSONFormFile(path2 + "/" + name);
							HolidayCardCart.getInstance().addCardItemFromJson(fJson);
						} catch (Exception ex) {
							ErrorReporter.sendExceptionToGA(ex);
						}
					}
					hasStoredCard = true;
				} else {
					hasStoredCard = false;
				}
			} else {
				path2.mkdirs();
				hasStoredCard = false;
			}
			// hasLoaded is true only when the scan finished without an exception escaping.
			hasLoaded = true;
		} catch (Exception ex) {
			ErrorReporter.error(ex.toString());
			hasStoredCard = false;
			hasLoaded = false;
		}
		return hasStoredCard;
	}

	/**
	 * Because && binds tighter than ||, a null id, or the same id with the same event, only stores
	 * the event and posts nothing. For example, last ("h1", 2) followed by ("h1", 2) just stores
	 * it, while ("h1", 3) posts PURCHASED and sends a tracker event.
	 */
	public void setLastClicked(String _lastHolidayId, int lastEvent) {
		if(_lastHolidayId == null || _lastHolidayId.equals(lastHolidayId) && lastEvent == lastClicked) {
			AppPreferences.instance().putInt("lastClicked", lastEvent);
			lastClicked = lastEvent;
			return;
		}
		AppPreferences.instance().putString("lastHolidayId", _lastHolidayId);
		lastHolidayId = _lastHolidayId;

		String clickStr = STR_SEEN_SCREEN;
		if (lastEvent == NO_THANKS_CLICKED) {
			clickStr = STR_NO_THANKS_CLICKED;
		} else if (lastEvent == SAVE_LATER_CLICKED) {
			clickStr = STR_SAVE_LATER_CLICKED;
		} else if (lastEvent == PURCHASE_CLICKED) {
			clickStr = STR_PURCHASE_CLICKED;
		}
		// The server post and the tracker event both use the mapped choice string under the new
		// holiday id; the event is stored last, once both have been sent.
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("holiday_id", _lastHolidayId);
		map.put("choice_type", clickStr);
		postChoice(map);
		
		TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "HC-PCU_ACTION", _lastHolidayId, clickStr,
				Long.valueOf(1), false);
		
		AppPreferences.instance().putInt("lastClicked", lastEvent);
		lastClicked = lastEvent;
	}
	
	/**
	 * Writes to preferences and to memory, so the value survives a restart and hasPCUShown sees it
	 * at once.
	 */
	public void setPCUShown(boolean value) {
		AppPreferences.instance().putBoolean("hasHCPCUShown", value);
		pcuShown = value;
	}

	
	public void setSource(SOURCE source) {
		this.source = source;
	}
	
	/**
	 * Does nothing when the id or the source is null; the server's reply is only logged.
	 */
	public void trackHolidayCardView(String holidayId) {
		if((holidayId == null) || (source == null))
			return;
		FreePrintsAPI.getsInstance().trackHolidayCard(holidayId, source, new FreePrintsAPI.APICallBack() {
			
			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logDebug("trackHolidayCardView", "SUCCESS");
			}
			
			@Override
			public void onFailed(JSONObject json) {
				Logger2.logDebug("trackHolidayCardView", "FAILED");
			}
		});
	}
}
