/*
 * Keeps pillow items in memory, keyed by template id, in one lazily created shared instance, and
 * mirrors them to one JSON file per template id in the cart's pillow cache folder. getPillowItem
 * creates an empty item the first time an id is asked for. The file methods read, write and delete
 * under a shared lock, and loading puts the read item into the map. clearPillowItems resets the
 * map, the files, the cart's pillow item and the last edited pillow template. A last display time
 * is read from preferences at construction and written back on each update.
 */
package com.alnoro.freeprints.workflow.pages.upsell.pillow.model;

import android.text.TextUtils;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.JsonFileUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.templates.TemplateManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class PillowItemCache
{
    private static final String logTag = "a";

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static PillowItemCache instance = null;

    protected HashMap<String, PillowItem> pillowItems      = new HashMap<>();

    /**
     * Restored from the "pillow_lastDisplayTimeStamp" preference; 0 when nothing has been stored
     * yet.
     */
    protected long                                       lastDisplayTimeStamp = 0;

    /**
     * Held by the load, save and clear-file methods, so their reads, writes and deletes in the
     * cache folder do not interleave.
     */
    protected final Lock lock = new ReentrantLock();

    public static PillowItemCache getInstance()
    {
        if(instance == null) {
            instance = new PillowItemCache();
        }
        return instance;
    }

    protected PillowItemCache()  {
        this.lastDisplayTimeStamp = AppPreferences.instance().getLong("pillow_lastDisplayTimeStamp", 0);
    }

    public void addPillowItem(String pillowTemplateId, PillowItem item) {
        // Replaces any item already stored under the same id.
        pillowItems.put(pillowTemplateId, item);
    }

    /**
     * Deletes only files ending in ".json" in the cache folder. Other files and the folder itself
     * are kept. Returns false on every path.
     */
    public boolean clearPillowItemFile() {
        lock.lock();
        try {
            String pillowCachePath = Cart.getPillowCachePath(PurpleRainApp.getLastInstance());
            File pillowCacheFolder = new File(pillowCachePath);
            if (pillowCacheFolder.exists() && pillowCacheFolder.isDirectory()) {
                String[] fileNameList = pillowCacheFolder.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                        return name.endsWith(".json");
                    }
                });
                for (String filename : fileNameList) {
                    try {
                        File temp = new File(pillowCacheFolder + "/" + filename);
                        // A failed delete is reported for that file and the loop goes on to the
                        // next name.
                        if (!temp.delete()) {
                            ErrorReporter.error("Item delete failed by : " + filename);
                        }
                    } catch (Exception e) {
                        ErrorReporter.error("Item delete failed by : " + filename);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released in finally, so an exception while listing or deleting cannot leave the lock
            // held.
            lock.unlock();
        }
        return false;
    }

    public void clearPillowItems() {
        // The map is emptied first, then the files, the cart's pillow item and the last edited
        // pillow template id are cleared.
        pillowItems.clear();

        clearPillowItemFile();
        Cart.getInstance().clearPillowItem();
        TemplateManager.getInstance().removeLastEditTemplateId(UpsellProductRegistry.UpsellType.PILLOW.getValue());

        // The timestamp is set back to 0 only for the deeplink and drawer sources. A null or other
        // source keeps it.
        if (UpsellManager.getInstance().getUpsellFrom() != null) {
            if (UpsellManager.getInstance().getUpsellFrom() == UpsellManager.UpsellSource.PCU_FROM_DEEPLINK
                || UpsellManager.getInstance().getUpsellFrom() == UpsellManager.UpsellSource.PCU_FROM_DRAWER) {
                // reset the timestamp when coming from a deeplink or the drawer
                updateLastDisplayTimeStamp(0);
            }
        }
    }

    /**
     * Returns null only for a null or empty id. Otherwise it returns the same object on every call
     * for that id, for example two calls with "t1" give one item, created on the first call.
     */
    public PillowItem getPillowItem(String pillowTemplateId) {
        if(TextUtils.isEmpty(pillowTemplateId)) {
            Logger2.logError(logTag, "templateId==null!");
            return null;
        }

        if(pillowItems.get(pillowTemplateId) == null) {
            addPillowItem(pillowTemplateId, new PillowItem(pillowTemplateId));
        }

        return pillowItems.get(pillowTemplateId);
    }

    public PillowItem loadPillowItemFromFile(String pillowTemplateId) {
        if(TextUtils.isEmpty(pillowTemplateId)) {
            return null;
        }

        PillowItem item = null;
        lock.lock();
        try {
            String path = Cart.getPillowCachePath(PurpleRainApp.getLastInstance());
            // The name is the cache path, then the id, then ".json", with no separator added here,
            // unlike clearPillowItemFile which inserts "/".
            File jsonFile = new File(path + pillowTemplateId + ".json");
            if (jsonFile != null && jsonFile.exists()) {
                JSONObject itemJson = JsonFileUtils.getJSONFormFile(jsonFile + "");
                item = new PillowItem(pillowTemplateId);
                item.load(itemJson);
                // A loaded item replaces whatever the map held for this id. A missing file leaves
                // the map alone and returns null.
                addPillowItem(pillowTemplateId, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return item;
    }

    /**
     * Writes only an item already in the map. Returns false for an empty id, a missing item or an
     * exception, and otherwise the result of saveJSONToFile.
     */
    public boolean savePillowItemToFile(String pillowTemplateId) {
        if(TextUtils.isEmpty(pillowTemplateId)) {
            return false;
        }

        boolean isSuccess = false;
        lock.lock();
        try {
            PillowItem item = pillowItems.get(pillowTemplateId);
            if(null != item) {
                JSONObject itemJson = item.exportJSONObject();
                isSuccess = JsonFileUtils.saveJSONToFile(Cart.getPillowCachePath(PurpleRainApp.getLastInstance()) + pillowTemplateId + ".json", itemJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return isSuccess;
    }

    public void updateLastDisplayTimeStamp(long timeStamp) {
        this.lastDisplayTimeStamp = timeStamp;
        // Also stored in preferences, so the constructor restores it in a later run.
        AppPreferences.instance().putLong("pillow_lastDisplayTimeStamp", timeStamp);
    }
}
