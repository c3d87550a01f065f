/*
 * Keeps journal layout templates and overlay entries read from a JSON config and exposes them
 * through one shared instance. updateTemplates fills static maps from the JSON and starts a font
 * download for each caption slot's font. configParam then copies those maps into the instance maps
 * for the current product type and reloads the last edited template id from preferences.
 * getTemplates, getTemplate and getOverlays read only the instance copies, so updateTemplates must
 * run before configParam, and configParam must run again after any later update.
 */
package com.alnoro.freeprints.workflow.pages.upsell.templates;

import android.text.TextUtils;

import com.alnoro.freeprints.helper.FontCacheManager;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.journal.layout.LayoutTemplate;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateManager {
    private static final String TAG = TemplateManager.class.getSimpleName();

    private static String templatesKey = "templates";
    private static String journalKey = "journal";
    private static String journalOverlaysKey = "journal_overlays";
    private static TemplateManager instance = new TemplateManager();
    private JSONObject activeConfig;
    /**
     * Static maps hold the latest parsed config; the instance maps below are copies taken in
     * configParam.
     */
    private static HashMap<String, LayoutTemplate> journalTemplates = new HashMap<>();
    private static HashMap<String, String> journalOverlays = new HashMap<>();
    private static JSONObject journalConfig;
    private HashMap<String, Object> templates = new HashMap<>();
    private HashMap<String, String> overlays = new HashMap<>();


    /**
     * Refreshed only by configParam; saving or removing the preference does not change this field.
     */
    private String lastEditTemplateId = "";

    public static TemplateManager getInstance() {
        return instance;
    }

    private TemplateManager() {

    }

    public static void updateTemplates(JSONObject params) {

        JSONObject templatesConfig = params.optJSONObject(templatesKey);
        // Without a templates object, both static maps keep their previous contents.
        if (templatesConfig == null) {
            return;
        }

        // journal
        JSONObject journal = templatesConfig.optJSONObject(journalKey);
        if (journal != null) {
            // Cleared only when a journal section is present, so a config without one leaves
            // earlier templates in place.
            journalTemplates.clear();
            for (Iterator iterator = journal.keys(); iterator.hasNext(); ) {
                String templateId = (String) iterator.next();
                // Template ids whose value is JSON null are skipped and not stored.
                if (journal.isNull(templateId)) {
                    continue;
                }

                Logger2.logDebug("JournalTemplate", String.format("template id--->%s", templateId));

                JSONObject config = journal.optJSONObject(templateId);
                LayoutTemplate template = new LayoutTemplate(config);
                if (template != null) {
                    // set template id
                    template.setTemplateId(templateId);
                    journalTemplates.put(templateId, template);

                    // download font, cache in local
                    for (CaptionStyle captionSlot : template.getCaptionSlots()) {
                        // download and cache
                        FontCacheManager.getInstance().downloadAndCacheFont(captionSlot.fontName);
                    }
                }
            }
        }

        // journal overlays
        JSONObject overlayConfig = templatesConfig.optJSONObject(journalOverlaysKey);
        if (overlayConfig != null) {
            // Overlay ids map to the string form of their values; a failing entry is logged and
            // skipped while the rest are still read.
            journalOverlays.clear();
            JSONArray names = overlayConfig.names();
            // names() is null when the overlay object has no entries
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    try {
                        String overlayId = names.get(i).toString();
                        String overlKey = overlayConfig.optString(overlayId);
                        journalOverlays.put(overlayId, overlKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void configParam() {
        // Only the JOURNAL type copies data; any other type leaves the instance maps and
        // activeConfig as they were.
        switch (UpsellManager.getInstance().getProductInfo().getType()) {
            case JOURNAL:
                templates.clear();
                templates.putAll(journalTemplates);

                overlays.clear();
                overlays.putAll(journalOverlays);

                activeConfig = journalConfig;
                break;
            default:
                break;
        }
        // The preference key is the product type's value followed by "_last_edit_template_id", and
        // an absent entry yields an empty string.
        lastEditTemplateId = AppPreferences.instance().getString(UpsellManager.getInstance().getProductInfo()
                .getType().getValue() + "_last_edit_template_id", "");
    }

    public String getLastEditTemplateId() {
        return lastEditTemplateId;
    }

    /**
     * Gets overlays.
     *
     * @return the overlays
     */
    public HashMap<String, String> getOverlays() {
        return overlays;
    }

    /**
     * Gets templates.
     *
     * @param <T>  the type parameter
     * @return the templates
     */
    public <T> HashMap<String, T> getTemplates() {
        // Returns the live instance map, not a copy, and the cast is unchecked, so a wrong T fails
        // only when a value is used.
        return (HashMap<String, T>) templates;
    }

    /**
     * Gets template.
     *
     * @param <T>  the type parameter
     * @param key the key
     * @return the template
     */
    public <T> T getTemplate(String key) {
        T tpl = null;
        // Returns null for an empty key, an empty map or an unknown id.
        if (!TextUtils.isEmpty(key) && templates != null && templates.size() > 0) {
            tpl = (T) templates.get(key);
        }

        return tpl;
    }

    /**
     * remove lastEditTemplateId
     *
     * @param key  the key
     */
    public void removeLastEditTemplateId(String key){
        // The caller passes the type value itself; the suffix is appended here so the key matches
        // the one written by saveLastEditTemplateId.
        AppPreferences.instance().remove(key + "_last_edit_template_id");
    }

    /**
     * save lastEditTemplateId
     *
     * @param templateId  the templateId
     */
    public void saveLastEditTemplateId(String templateId) {
        AppPreferences.instance().putString(UpsellManager.getInstance().getProductInfo().getType()
                .getValue() + "_last_edit_template_id", templateId);
    }

}
