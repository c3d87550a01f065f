package com.alnoro.freeprints.tools;

import android.os.Environment;
import android.text.TextUtils;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.helper.PushNotificationHelper;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * This class is used to manage installation id (GUID). The ID is kept in default shared preferences and
 * in the external file system (external/.fp/.info.txt); a new unique ID is generated only when neither holds one.
 * checkOldIdExisted reads the ID from the file system and compares it with default shared preferences;
 * if those 2 ID's are different, the ID from the file is restored.
 */
public class InstallIdManager {

    // installation guid
    private static final String key_installation_id = "client_id";

    //external 存储路径
    public static final String infoFilePath = File.separator + ".fp" + File.separator + ".info.txt";

    /**
     * 获取安装Id (就是GUID)
     */
    public static synchronized String getInstalledId() {
        String id = null;
        id = AppPreferences.instance().getString(key_installation_id, null);
        // Preferences take priority. The external file is read only when preferences hold no
        // non-empty ID, so an ID kept in the file survives a cleared preferences store.
        if (id == null || id.isEmpty()) {
            // try to read id in file system if failed to get id from default preferences
            try {
                String fullFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + infoFilePath;
                JSONObject jsonFromFile = JsonFileUtils.getJSONFormFile(fullFilePath);
                if (jsonFromFile != null && jsonFromFile.has(key_installation_id)) {
                    id = jsonFromFile.optString(key_installation_id);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // generate new ID if still failed to get ID from storage
        if (id == null || id.isEmpty()) {
            // Locale.US keeps the upper-casing independent of the device locale.
            id = UUID.randomUUID().toString().toUpperCase(Locale.US);
            // Persisting the new ID means later calls return it instead of generating another.
            writeInstalledId(id);
        }
        return id;
    }

    /**
     * write installation ID
     * @param id
     */
    public static synchronized void writeInstalledId(String id) {
        // ServerUrls receives the ID before either store is written, so it is updated even if the
        // file write fails.
        ServerUrls.setInstallID(id);

        // write both in default preferences and in file system
        AppPreferences.instance().putString(key_installation_id, id);
        // A failed file write is only reported and does not undo the preferences write, so the two
        // stores can differ until checkOldIdExisted runs.
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put(key_installation_id, id);
            String fullFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + infoFilePath;
            JsonFileUtils.saveJSONToFile(fullFilePath, jsonObj);
        }
        catch (Exception e){
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * check installation ID if it is existed or not
     */
    public static void checkOldIdExisted(){
        String oldInstallID = null;

        String tempInstallID = AppPreferences.instance().getString(key_installation_id, null);
        try {
            String fullFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + infoFilePath;
            JSONObject jsonFromFile = JsonFileUtils.getJSONFormFile(fullFilePath);
            if (jsonFromFile != null && jsonFromFile.has(key_installation_id)) {
                oldInstallID = jsonFromFile.optString(key_installation_id);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // With no ID in the file, the preferences ID is written to both stores, which creates the
        // file from it.
        if (TextUtils.isEmpty(oldInstallID)) {
            writeInstalledId(tempInstallID);
            return;
        }

        // When both IDs exist and differ (ignoring case), the file ID wins. The preferences ID is
        // handed to the push helper as the temporary ID, and the promo overlay is requested again
        // under the restored ID.
        if(!TextUtils.isEmpty(oldInstallID) && !TextUtils.isEmpty(tempInstallID) && !oldInstallID.equalsIgnoreCase(tempInstallID)){
            writeInstalledId(oldInstallID);
            PushNotificationHelper.uploadPushTokenAndRemoveTempInstallId(PurpleRainApp.getLastInstance(),tempInstallID);

            PromoOverlayController.getInstance().requestPromoOverlayAsync();
        }
    }


}
