/*
 * Loads holiday card design templates from a server or a local JSON cache and keeps them in shared
 * static state for the rest of the app. updateFromServer fetches designs in the background and
 * parses them with parseTemplates. It then writes a cache file and stores the display order in
 * preferences, and finally notifies the registered listeners on completion. restoreLocal and
 * updateFromFile read that cache back; in that case the display order comes from the stored
 * preference keys instead of the server's order. A single static lock serializes restoring from
 * disk and starting a download, and a lookup table maps die-cut id and shape pairs to drawable
 * resources.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.template;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.AsyncTaskHelper;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.JsonFileUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.planetart.fpes.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidayCardTemplateManager {
    private static final String TAG = "HolidayCardTemplateManager";
    /**
     * Map from template id to parsed template, built up across every server or file parse rather
     * than replaced, so templates seen earlier stay reachable by id.
     */
    protected static HashMap<String, CardTemplate> templatesById = null;
    /**
     * Raw JSON of each template id seen for the first time, in arrival order; it is what gets
     * written back as the designs array of the cache file.
     */
    protected static JSONArray tplsJSONAry = new JSONArray();
    /**
     * Templates in display order; a non-empty list is what isReady treats as loaded.
     */
    protected static ArrayList<CardTemplate> templatesList = null;
    public static String templateFileName = "HolidayCardTemplates";
    private static String displayTemplateKeyPrefix = "DisplayTemplate";
    private static String displayTemplateCountKey = "DisplayTemplateCount";
    public static String templateDirSuffix = "/HolidayCardTemplates/";

    private static String resultKey = "result";
    private static String designsKey = "designs";
    private static String holidayIdKey = "holiday_id";
    /**
     * Holiday id from the last parsed response; an empty or missing value in the response becomes
     * an empty string through optString.
     */
    private static String holidayId = null;;
    private static String appKey = "_app";
    private static String deviceKey = "_device";
    private static String footprintKey = "_footprint";
    private static String succeededValue = "succeeded";
    private static String failedValue = "failed";
    private static String messageKey = "message";

    private static HolidayCardTemplateManager instance = null;
    /**
     * Listeners told about the outcome of updateFromServer, held by this single instance.
     */
    private ArrayList<LayoutTemplateListener> observers = new ArrayList<LayoutTemplateListener>();
    /**
     * Keyed by die-cut id and shape joined with an underscore, e.g. "3_H"; it stays empty until
     * updateFromServer has run initDiecutMap.
     */
    private HashMap<String, DiecutOption> diecutMap = new HashMap<String, DiecutOption>();

    /**
     * Guards restoreLocal and the start of a download so that a disk restore and a download launch
     * do not interleave.
     */
    static final Lock lock = new ReentrantLock();

    private HolidayCardTemplateManager() {
        // Restores from the disk cache only when nothing is loaded yet, so a later instance does
        // not overwrite data fetched from the server.
        if (!HolidayCardTemplateManager.this.isReady())
            restoreLocal();
    }

    /**
     * Creates the instance on the first call, which also triggers the initial disk restore through
     * the constructor.
     */
    public static HolidayCardTemplateManager getInstance(){
        if(instance == null)
            instance = new HolidayCardTemplateManager();
        return instance;
    }
    /**
     * Returns a directory path ending in a slash, which callers append file names to.
     */
    public static String getLayoutTemplateCachePath() {
        String dest_path = "";

        Context ctx = PurpleRainApp.getLastInstance().getApplicationContext();
        File cachePath = null;

        // The file-stream path for the template name under the app's files directory is reused as
        // a folder, so the cache lives in a subfolder named HolidayCardTemplates.
        File fileStreamPath = ctx.getFileStreamPath(templateFileName);
        dest_path = fileStreamPath.getPath();
        // Falls back to external or internal cache storage only if that path comes back null or
        // empty.
        if(dest_path == null || dest_path.isEmpty()) {
            //在sd卡中
            if(Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !AndroidUtils.isExternalStorageRemovable()){
                cachePath = AndroidUtils.getExternalCacheDir(ctx);
            }else{
                cachePath = ctx.getCacheDir();
            }
            dest_path = cachePath.getPath();
        }

        return dest_path + "/";
    }
    public static boolean isReady() {
        return (templatesList != null && templatesList.size() > 0);
    }

    /**
     * Requires a true "result" flag; otherwise it returns false and leaves state untouched. With
     * bServer true, the server's order becomes templatesList. With bServer false, the order is
     * rebuilt from preferences. It returns true even when there is no designs array.
     */
    private static boolean parseTemplates(JSONObject re, boolean bServer) {
        if (re == null)
            return false;

        try {
            if (re != null && re.opt(resultKey) != null && re.getBoolean(resultKey)) {
                // Works on the existing static map when there is one, so a parse adds to the
                // current templates; if an exception is thrown partway through, the entries
                // already put stay in the map.
                HashMap<String, CardTemplate> userTemplatesById = HolidayCardTemplateManager.templatesById;
                if (userTemplatesById == null) {
                    userTemplatesById = new HashMap<String, CardTemplate>();
                }

                holidayId = re.optString(holidayIdKey);
                // A new non-empty holiday id resets the shown flag in the card cache, so that
                // state starts fresh for each holiday.
                if(!TextUtils.isEmpty(holidayId) && !holidayId.equals(CardCacheManager.getInstance().getLastHolidayId()))
                    CardCacheManager.getInstance().setPCUShown(false);
                if (re != null && re.opt(designsKey) != null) {
                    JSONArray jAry = re.getJSONArray(designsKey);
                    if (jAry == null)
                        return false;
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Holiday Card", "Template Download success", HolidayCardCart.getInstance().getGuid(), 1L, false);
                    ArrayList<CardTemplate> data = new ArrayList<CardTemplate>();

                    for (int i = 0; i < jAry.length(); i++) {
                        JSONObject tObj = (JSONObject) jAry.get(i);
                        CardTemplate template = new CardTemplate(tObj);
                        if (bServer)
                            data.add(template);
                        // A known id is replaced with the newer template; only ids not seen before
                        // append their JSON to tplsJSONAry, so the saved file keeps each id once.
                        if (userTemplatesById.containsKey(template.getTemplateID())) {
                            userTemplatesById.remove(template.getTemplateID());
                            userTemplatesById.put(template.getTemplateID(), template);
                        }
                        else {
                            userTemplatesById.put(template.getTemplateID(), template);
                            tplsJSONAry.put(tplsJSONAry.length(), tObj);
                        }
                    }

                    HolidayCardTemplateManager.templatesById = userTemplatesById;
                    if (bServer) {
                        templatesList = data;
                    }
                    else {
                        // Uses the stored count with a default of 10. Example: count 3, with
                        // DisplayTemplate0="a", DisplayTemplate1 missing and DisplayTemplate2="c",
                        // gives the list [a, c] if both ids are in the map.
                        int tplsCount = AppPreferences.instance().getInt(displayTemplateCountKey, 10);
                        if (templatesList == null)
                            templatesList = new ArrayList<CardTemplate>();
                        else
                            templatesList.clear();
                        for (int tid = 0; tid < tplsCount; tid++) {
                            String tid_s = AppPreferences.instance().getString(displayTemplateKeyPrefix + String.valueOf(tid), null);
                            if (tid_s != null) {
                                // Ids not found in the id map are left out
                                // of the list.
                                CardTemplate ptemp = userTemplatesById.get(tid_s);
                                if (ptemp != null)
                                    templatesList.add(ptemp);
                            }
                        }

                    }
                }
                return true;
            }


        } catch (Exception ex) {
            // Any JSON or cast error, such as a designs element that is not an object, ends up
            // here and reports failure.
            ThrowableExtension.printStackTrace(ex);
            return false;
        }
        return false;
    }

    /**
     * Each call puts the same fixed entries again, so repeated calls from updateFromServer leave
     * the map unchanged in content.
     */
    private void initDiecutMap()
    {
        diecutMap.put("0_V", new DiecutOption("0", "V", R.drawable.v_none_flat, R.drawable.v_nondiecut_swatch));
        diecutMap.put("0_H", new DiecutOption("0", "H", R.drawable.h_none_flat, R.drawable.v_nondiecut_swatch));
        diecutMap.put("0_S", new DiecutOption("0", "S", R.drawable.s_none_flat, R.drawable.s_nondiecut_swatch));

        diecutMap.put("1_H", new DiecutOption("1", "H", R.drawable.h_scallops_web, R.drawable.v_scallops_swatch));

        diecutMap.put("2_V", new DiecutOption("2", "V", R.drawable.v_scallops_web, R.drawable.v_scallops_swatch));

        diecutMap.put("3_H", new DiecutOption("3", "H", R.drawable.h_radius_web, R.drawable.v_radius_swatch));

        diecutMap.put("4_V", new DiecutOption("4", "V", R.drawable.v_radius_web, R.drawable.v_radius_swatch));

        diecutMap.put("5_S", new DiecutOption("5", "S", R.drawable.s_braces_web, R.drawable.s_braces_swatch));

        diecutMap.put("6_S", new DiecutOption("6", "S", R.drawable.s_circle_web, R.drawable.s_circle_swatch));

        diecutMap.put("8_S", new DiecutOption("8", "S", R.drawable.s_roundcorner_web, R.drawable.s_roundcorner_swatch));

        diecutMap.put("9_V", new DiecutOption("9", "V", R.drawable.v_roundcorner_web, R.drawable.v_roundcorner_swatch));

        diecutMap.put("10_H", new DiecutOption("10", "H", R.drawable.h_roundcorner_web, R.drawable.v_roundcorner_swatch));

        diecutMap.put("11_V", new DiecutOption("11", "V", R.drawable.v_braces_web, R.drawable.v_braces_swatch));

        diecutMap.put("12_H", new DiecutOption("12", "H", R.drawable.h_braces_web, R.drawable.v_braces_swatch));


    }

    /**
     * Example: id "3" and shape "H" build the key "3_H". It returns null when the table is empty,
     * when either argument is empty, or when the pair is not listed.
     */
    public DiecutOption getLocalDiecutByDiecutID(String id, String shape)
    {
        if (diecutMap != null) {
            if (diecutMap.size() <= 0 || TextUtils.isEmpty(id) || TextUtils.isEmpty(shape))
                return (null);

            String diecutKey = id + "_" + shape;

            return diecutMap.get(diecutKey);
        }

        return (null);
    }

    /**
     * Returns null when nothing is loaded or the id is still unknown after a reload, logging a
     * tracking event in both cases.
     */
    public static CardTemplate getHolidayCardTemplate(String templateID) {
        if(! isReady())
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Holiday Card Quantity", "getHolidayCardTemplate-!isReady()", "templateID = " + templateID + ", " + ServerUrls.getInstallID(), 1L);
        else {
            if (templatesById.containsKey(templateID))
                return (templatesById.get(templateID));
            else {
                // On a miss, the cache file is parsed again in local mode before a second lookup;
                // this also rebuilds templatesList from the stored display order.
                updateFromFile(getLayoutTemplateCachePath(), templateFileName + ".json");

                if (templatesById.containsKey(templateID))
                    return (templatesById.get(templateID));
                else {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Holiday Card Quantity", "LayoutTemplateMap not contain", "templateID = " + templateID + ", " + ServerUrls.getInstallID(), 1L);
                }
            }

        }
        return null;
    }

    public static String getHolidayId() { return holidayId; }

    /**
     * Returns the shared list itself, not a copy, so callers see and can change the live state.
     */
    public ArrayList<CardTemplate> getAllHolidayCardTemplates() {
        if(! isReady())
            return null;
        if (templatesList == null)
            return null;

        return (templatesList);
    }

    /**
     * Prefetches both the template image and the front image of every displayed template into the
     * image cache; it does nothing but log if no templates are loaded.
     */
    public void cacheAllTemplateImage(){
        ArrayList<CardTemplate> ary = getAllHolidayCardTemplates();
        if (ary == null){
            Logger2.e(TAG, "cacheAllTemplateImage--->ary==null!");
            return;
        }
        for (CardTemplate c : ary){
            String templateUrl = c.getHolidayCardTemplatePhotoURL();
            if (!TextUtils.isEmpty(templateUrl))
                ResourceHelper.getInstance().downloadAndCacheImageWithUIL(templateUrl);
            String frontUrl = c.getHolidaCardTemplateFrontPhotoURL();
            if (!TextUtils.isEmpty(frontUrl))
                ResourceHelper.getInstance().downloadAndCacheImageWithUIL(frontUrl);
        }
    }

    /**
     * The path must already end with a separator, since the name is appended directly; read or
     * parse errors are tracked and reported, not thrown.
     */
    public static void updateFromFile(String path, String fileName) {
        try {
            JSONObject json = JsonFileUtils.getJSONFormFile(path + fileName);
            parseTemplates(json, false);
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Holiday Card", "Template Download failed", HolidayCardCart.getInstance().getGuid(), 1L, false);
            ErrorReporter.error(ex.toString());
        }

    }
    /**
     * Parses every .json file in the cache folder under the lock. The result does not depend on
     * whether anything was loaded, so callers check isReady instead.
     */
    public boolean restoreLocal() {
        lock.lock();
        try {
            String userDataFolder = getLayoutTemplateCachePath();
            File dataRootPath = new File(userDataFolder);
            if (dataRootPath.exists()) {
                String[] ary = dataRootPath.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".json");
                    }
                });
                // list can return null for an unreadable folder; the resulting exception is caught
                // below and gives false.
                if (ary.length > 0) {
                    for (String fileName : ary) {
                        updateFromFile(userDataFolder, fileName);
                    }

                    return false;
                }

            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            return false;
        } finally {
            lock.unlock();
        }
        return false;
    }

    /**
     * Set while a download runs and cleared in onPostExecute; calls made meanwhile return at once.
     */
    public static boolean isUpdating = false;

    public interface LayoutTemplateListener {
        public void LayoutTemplateFailed(String msg);
        public void LayoutTemplateSucceeded();
    }
    /**
     * Duplicate registrations, judged by equals, are ignored, so each listener is notified once
     * per download.
     */
    public void addObserver(LayoutTemplateListener observer){
        if(observers == null)
            observers = new ArrayList<LayoutTemplateListener>();
        if(!observers.contains(observer))
            observers.add(observer);
    }
    public void removeObserver(LayoutTemplateListener observer){
        if(observers != null && observers.contains(observer))
            observers.remove(observer);

    }
    /**
     * The lock covers only the launch of the task, not the network work, which runs on a
     * background thread and may take several seconds.
     */
    public void updateFromServer() {

        initDiecutMap();
        if (isUpdating)
            return;
        lock.lock();
        isUpdating = true;
        try {

            AsyncTaskHelper.execute(new AsyncTask<String, Void, ArrayList<String>>() {
                @Override
                protected ArrayList<String> doInBackground(String... params) {
                    ArrayList<String> result = new ArrayList<String>();
                    try {
                        // The parameters arrive in the order given at launch: client id, install
                        // id, footprint.
                        String app = params[0];
                        String _device = params[1];
                        String _footprint = params[2];

                        HashMap<String, String > policeDic = new HashMap<String, String>();
                        policeDic.put(appKey, app);
                        policeDic.put(deviceKey, _device);

                        JSONObject re = null;
                        // Makes up to three attempts. A response with a result flag that parses
                        // stops the loop; one that fails to parse retries at once; a missing
                        // response waits five seconds before the next try.
                        for (int i = 0; i < 3; i++) {
                            try {
                                re = FreePrintsAPI.getsInstance().urlHCTemplate(policeDic);
                            } catch (Exception ex) {
                                ThrowableExtension.printStackTrace(ex);
                            }
                            if (re != null && re.opt(resultKey) != null) {
                                boolean rel = parseTemplates(re, true);
                                if (rel) {
                                    // The cache is written only after a successful server parse.
                                    // It holds the cumulative tplsJSONAry rather than just this
                                    // response, so later local restores see every known id.
                                    String userDataFolder = getLayoutTemplateCachePath();
                                    String filename = userDataFolder + "/" + templateFileName + ".json";
                                    JSONObject saved = new JSONObject();
                                    saved.put(resultKey, true);
                                    saved.put(designsKey, tplsJSONAry);
                                    saved.put(holidayIdKey, holidayId);
                                    JsonFileUtils.saveJSONToFile(filename, saved);
                                    // Stores the display order as numbered keys plus a count, e.g.
                                    // two templates give DisplayTemplate0, DisplayTemplate1 and a
                                    // count of 2, which the local parse reads back.
                                    for (int tid = 0; tid < templatesList.size(); tid++)
                                        AppPreferences.instance().putString(displayTemplateKeyPrefix + String.valueOf(tid), templatesList.get(tid).getTemplateID());
                                    AppPreferences.instance().putInt(displayTemplateCountKey, templatesList.size());
                                    result.add(succeededValue);
                                    break;
                                }

                            } else {
                                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Holiday Card", "Template Download failed", HolidayCardCart.getInstance().getGuid(), 1L, false);
                                // 等5秒继续刷新
                                try {
                                    // Waits 5 seconds before refreshing again.
                                    Thread.sleep(5000);
                                } catch (Exception ex) {
                                    ThrowableExtension.printStackTrace(ex);
                                }
                            }

                        }
                        // After three failures, the server's message, if present, becomes the
                        // error text passed to listeners; otherwise the text is "failed".
                        if (result.size() == 0) {
                            String errString = failedValue;
                            if (re != null && re.opt(messageKey) != null)
                                errString = re.getString(messageKey);
                            result.add(errString);

                        }
                    } catch (Exception ex) {
                        ThrowableExtension.printStackTrace(ex);
                        ErrorReporter.error(ex.toString());
                        result.add(failedValue);
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(ArrayList<String> result) {
                    // Runs on the main thread after the background work, so the flag is cleared
                    // before listeners react and may start another update.
                    isUpdating = false;
                    // A changed holiday id clears the cached card items, since they belong to the
                    // previous holiday's designs.
                    if(holidayId != null && !holidayId.equals(CardCacheManager.getInstance().getLastHolidayId()))
                        CardCacheManager.clearCardItems();
                    if (observers != null) {
                        for(int idx = 0; idx < observers.size(); idx++){
                            if(observers.get(idx) != null){
                                // A first entry equal to "succeeded", ignoring case, counts as
                                // success; any other first entry is passed along as the failure
                                // message.
                                if(result != null && result.size()>0 && result.get(0).compareToIgnoreCase(succeededValue) == 0)
                                    observers.get(idx).LayoutTemplateSucceeded();
                                else if (result != null && result.size() > 0 )
                                    observers.get(idx).LayoutTemplateFailed(result.get(0));
                                else
                                    observers.get(idx).LayoutTemplateFailed(null);
                            }
                        }
                    }
                }
            }, new String[]{ServerUrls.getClientID(), ServerUrls.getInstallID(), ServerUrls.getFootPrint()});

        } finally {
            lock.unlock();

        }
    }

    /**
     * Inner, non-static class, so every option keeps a reference to the manager that built it;
     * webImageRes and swatchImageRes hold drawable resource ids.
     */
    public class DiecutOption {
        public String diecutId = "";
        public String shape = "";
        public int webImageRes = 0;
        public int swatchImageRes = 0;

        public DiecutOption(String id, String _shap, int res1, int res2) {
            diecutId = id;
            webImageRes = res1;
            swatchImageRes = res2;
            shape = _shap;
        }
    }
}
