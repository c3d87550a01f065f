/*
 * Keeps one JournalItem per template ID in an in-memory map and mirrors each item to a JSON file
 * named after that ID under the journal cache path from Cart. getJournalItem hands out items and
 * creates an empty one on a miss. loadJournalItemFromFile reads a file and replaces the map entry,
 * and saveJournalItemToFile writes the map entry back. File reads, writes and deletes run under
 * one lock. A last display timestamp is read from AppPreferences when the single instance is built
 * and is written back whenever it changes.
 */
package com.alnoro.freeprints.workflow.pages.upsell.journal.model;

import android.text.TextUtils;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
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
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class JournalItemCache {

    private final static String TAG = "a";
    private static JournalItemCache instance = null;
    /**
     * Held around every file read, write and delete in this class; the finally blocks release it
     * even when the file work throws.
     */
    protected final Lock fileLock = new ReentrantLock();
    protected HashMap<String, JournalItem> journalItems = new HashMap<String, JournalItem>();
    protected long lastDisplayTimeStamp = 0;

    protected JournalItemCache() {
        // Defaults to 0 when the preference has never been stored.
        lastDisplayTimeStamp = AppPreferences.instance().getLong("journal_lastDisplayTimeStamp", 0);
    }

    public static JournalItemCache getInstance() {
        if (instance == null) {
            instance = new JournalItemCache();
        }
        return instance;
    }

    /**
     * A later call with the same template ID replaces the earlier item.
     */
    public void addJournalItem(final String templateId, JournalItem journalItem) {
        journalItems.put(templateId, journalItem);
    }
    /**
     * Deletes only names ending in .json directly inside the cache directory. A missing path
     * returns at once, and a path that is not a directory is left alone.
     */
    public boolean clearJournalItemFile() {
        fileLock.lock();
        try {
            String cachePath = Cart.getJournalCachePath(PurpleRainApp.getLastInstance());
            File path = new File(cachePath);
            if (!path.exists()) {
                return false;
            } else {
                if (path.isDirectory()) {
                    String targetFiles[] = path.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.endsWith(".json");
                        }
                    });

                    // A failed delete is reported and the loop moves on, so one bad file does not
                    // stop the rest from being removed.
                    for (String file : targetFiles) {
                        try {
                            File f = new File(path + "/" + file);
                            if (!f.delete()) {
                                ErrorReporter.error("Item delete failed by : " + file);
                            }
                        }catch (Exception exception){
                            ErrorReporter.error("Item delete failed by : " + file);
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fileLock.unlock();
        }
        return false;
    }
    /**
     * Clears memory first, then disk, then the cart's journal entry and the remembered last-edited
     * journal template.
     */
    public void clearJournalItems() {
        journalItems.clear();
        clearJournalItemFile();
        Cart.getInstance().clearJournalItem();
        TemplateManager.getInstance().removeLastEditTemplateId(UpsellProductRegistry.UpsellType.JOURNAL.getValue());
        // The stored display timestamp is reset to 0 only when the upsell came from a deep link or
        // the drawer; other sources keep it.
        if ((UpsellManager.getInstance().getUpsellFrom() != null  && UpsellManager.getInstance()
                .getUpsellFrom() == UpsellManager.UpsellSource.PCU_FROM_DEEPLINK) || UpsellManager.getInstance().getUpsellFrom() == UpsellManager.UpsellSource.PCU_FROM_DRAWER) {
            updateLastDisplayTimeStamp(0);
        }

    }

    public JournalItem getJournalItem(String templateId) {
        if (TextUtils.isEmpty(templateId)) {
            Logger2.logError(TAG, "templateId==null!");
            return null;
        }
        // A miss creates and caches an empty item, so any non-empty ID yields an item that later
        // calls share.
        if (journalItems.get(templateId) == null) {
            addJournalItem(templateId, new JournalItem(templateId));
        }
        return journalItems.get(templateId);
    }

    public JournalItem loadJournalItemFromFile(final String templateId) {
        if (TextUtils.isEmpty(templateId)) {
            return null;
        }
        fileLock.lock();
        JournalItem journalItem = null;
        try {
            String cachePath = Cart.getJournalCachePath(PurpleRainApp.getLastInstance());
            // The ID is appended straight to the cache path, so ID t1 reads cachePath followed by
            // t1.json.
            File file = new File(cachePath + templateId + ".json");
            if (file != null && file.exists()) {
                JSONObject json = JsonFileUtils.getJSONFormFile(file + "");
                journalItem = new JournalItem(templateId);
                journalItem.load(json);
                // Only an item whose load finished is put in the map; exceptions are printed and
                // not rethrown.
                addJournalItem(templateId, journalItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fileLock.unlock();
        }

        return journalItem;
    }


    public boolean saveJournalItemToFile(final String templateId) {
        if (TextUtils.isEmpty(templateId)) {
            return false;
        }
        boolean result = false;
        fileLock.lock();
        try {
            // Only items already in the map are saved; an unknown ID leaves result false and
            // writes nothing.
            JournalItem journalItem = journalItems.get(templateId);
            if (journalItem != null) {
                JSONObject json = journalItem.exportJSONObject();
                String cachePath = Cart.getJournalCachePath(PurpleRainApp.getLastInstance());
                result = JsonFileUtils.saveJSONToFile(cachePath + templateId + ".json", json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fileLock.unlock();
        }
        return result;
    }

    public void updateLastDisplayTimeStamp(long timeStamp){
        this.lastDisplayTimeStamp = timeStamp;
        AppPreferences.instance().putLong("journal_lastDisplayTimeStamp", this.lastDisplayTimeStamp);
    }
}
