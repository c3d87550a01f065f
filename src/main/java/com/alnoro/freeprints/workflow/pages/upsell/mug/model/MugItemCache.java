/*
 * Keeps the in-memory mug items keyed by template id and reads and writes each one as a JSON file
 * in the mug cache folder given by Cart.getMugCachePath. It also tracks deeplink data in
 * AppPreferences: the current value under "upsellData" and a set of archived values under
 * "historyDeeplinkUrls". getMugItem creates an item from template defaults on first request,
 * loadMugItemFromFile replaces the map entry with the file contents, and saveMugItemToFile writes
 * only items already in the map. The file operations run under one lock, and clearMugItems resets
 * memory, files, the cart's mug item and the last edited template id together.
 */
package com.alnoro.freeprints.workflow.pages.upsell.mug.model;

import android.text.TextUtils;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.JsonFileUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.freeprints.workflow.pages.upsell.templates.TemplateManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class MugItemCache
{
    private static final String TAG = "a";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MugItemCache instance;
    /**
     * Loaded once from preferences in the constructor and written back whole on each add.
     */
    private Set<String> historyDeeplinkUrls = new HashSet<>();
    protected HashMap<String, MugItem> mugItems = new HashMap<String, MugItem>();
    /**
     * Held around each file read, write and delete; the map methods outside those operations do
     * not take it.
     */
    protected final Lock lock = new ReentrantLock();


    public static MugItemCache getInstance()
    {
        if (instance == null)
            instance = new MugItemCache();
        return instance;
    }

    protected MugItemCache()
    {
        super();
        historyDeeplinkUrls = AppPreferences.instance().getStringSet("historyDeeplinkUrls", new HashSet<String>());
    }



    public void addHistoryDeeplinkUrl(String url)
    {
        historyDeeplinkUrls.add(url);
        AppPreferences.instance().putStringSet("historyDeeplinkUrls", historyDeeplinkUrls);
    }

    public void addMugItem(String layoutID, MugItem mugItem)
    {
        mugItems.put(layoutID, mugItem);
    }

    /**
     * Moves the current deeplink data into the history set, then clears it by storing an empty
     * string, so a second call does nothing until new data is stored.
     */
    public void archiveDeeplink()
    {
        String data = getLastDeeplinkData();
        if (TextUtils.isEmpty(data) == false)
        {
            addHistoryDeeplinkUrl(data);
            updateDeeplinkData("");
        }
    }

    /**
     * Deletes every .json file in the mug cache folder; a failed delete is reported and the loop
     * moves on to the next file. The result is false on every path.
     */
    public boolean clearMugItemFile()
    {
        this.lock.lock();
        try
        {
            String savePath = Cart.getMugCachePath(PurpleRainApp.getLastInstance());
            final File dir = new File(savePath);
            if (dir.exists() && dir.isDirectory())
            {
                FilenameFilter filenameFilter = new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".json"))
                            return true;
                        else
                            return false;
                    }
                };
                String[] fileList = dir.list(filenameFilter);
                for (String fileName : fileList)
                {
                    boolean isDelete = true;
                    try {
                        File deleteFile = new File(dir+"/"+fileName);
                        isDelete = deleteFile.delete();
                        if (isDelete == false) {
                            ErrorReporter.error("Item delete failed by : " + fileName);
                        }
                    }catch (Exception e){
                        ErrorReporter.error("Item delete failed by : " + fileName);
                    }

                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            this.lock.unlock();
        }

        return false;
    }

    /**
     * Clears memory first, then files, the cart entry and the last edited template id. The
     * deeplink is archived only when the upsell came from a deeplink or from the drawer.
     */
    public void clearMugItems()
    {
        mugItems.clear();
        clearMugItemFile();
        Cart.getInstance().clearMugItem();
        TemplateManager.getInstance().removeLastEditTemplateId(UpsellProductRegistry.UpsellType.MUG.getValue());
        if (UpsellManager.getInstance().getUpsellFrom() == UpsellManager.UpsellSource.PCU_FROM_DEEPLINK
                || UpsellManager.getInstance().getUpsellFrom() == UpsellManager.UpsellSource.PCU_FROM_DRAWER)
        {
            archiveDeeplink();
        }
    }

    public String getLastDeeplinkData()
    {
        return AppPreferences.instance().getString("upsellData","");
    }

    /**
     * An empty or null id is logged and gives null. Otherwise the first request creates and caches
     * an item with its template's default caption and color, and later requests return that same
     * object.
     */
    public MugItem getMugItem(String templateId)
    {
        if (TextUtils.isEmpty(templateId))
        {
            Logger2.e(TAG, "templateId==null!");
            return null;
        }
        if (mugItems.get(templateId) == null)
            addMugItem(templateId, new MugItem(templateId));

        return mugItems.get(templateId);
    }

    /**
     * Exact string match against the archived deeplink data.
     */
    public boolean isPurchasedDeeplink(String url)
    {
        return historyDeeplinkUrls != null && historyDeeplinkUrls.contains(url);
    }

    /**
     * Reads the cache path plus id plus ".json" when that file exists, builds a default item for
     * the id, overlays the file contents and stores the item in the map, replacing any earlier
     * one. Returns null when the id is empty or no file exists; if load throws, the item built so
     * far is returned but not stored.
     */
    public MugItem loadMugItemFromFile(String migID)
    {
        if (TextUtils.isEmpty(migID))
        {
            return null;
        }

        MugItem loadMugItem = null;
        JSONObject json = null;
        String filePath = null;
        this.lock.lock();
        try
        {
            filePath = Cart.getMugCachePath(PurpleRainApp.getLastInstance())+migID+".json";
            File f = new File(filePath);
            if (f!=null && f.exists()) {
                json= JsonFileUtils.getJSONFormFile(""+f);
                loadMugItem = new MugItem(migID);
                loadMugItem.load(json);
                addMugItem(migID, loadMugItem);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            this.lock.unlock();
        }

        return loadMugItem;
    }

    /**
     * Saves only an item already in the map under this id, to the same path load reads. Returns
     * false for an empty id, an absent item, a thrown exception or a failed write.
     */
    public boolean saveMugItemToFile(String migID)
    {
        if (TextUtils.isEmpty(migID))
            return false;

        boolean result = false;
        String filePath = null;
        this.lock.lock();
        try
        {
            MugItem mugItem = mugItems.get(migID);
            if (mugItem!=null) {
                JSONObject json = mugItem.exportJSONObject();
                filePath = Cart.getMugCachePath(PurpleRainApp.getLastInstance())+migID+".json";
                result = JsonFileUtils.saveJSONToFile(filePath, json);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            this.lock.unlock();
        }
        return result;
    }

    /**
     * True only when deeplink data is stored and the user is either logged out or logged in with a
     * free mug. Example: stored data, logged in and no free mug gives false.
     */
    public boolean shouldDisplayInDrawer()
    {
        return !TextUtils.isEmpty(getLastDeeplinkData())
                && (!Account.hasLogin()
                || Account.hasLogin() && Account.hasFreeMug());
    }

    /**
     * A null value is ignored; an empty string clears the data, which is how archiveDeeplink
     * resets it.
     */
    public void updateDeeplinkData(String data) {
        if (data != null) {
            AppPreferences.instance().putString("upsellData", data);
        }
    }

}
