/*
 * Builds JournalView instances bound to the JournalItem cached for a layout template, so views
 * built for the same template ID share one item; the factory itself is a lazily created single
 * instance.
 */
package com.alnoro.freeprints.workflow.pages.upsell.journal.view;

import android.content.Context;
import android.text.TextUtils;

import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.upsell.journal.layout.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalItem;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalItemCache;

public class JournalViewFactory {
    private static JournalViewFactory instance = null;
    private final static String TAG = "a";
    protected JournalViewFactory() {

    }

    public static JournalViewFactory getInstance() {
        if(instance == null) {
            instance = new JournalViewFactory();
        }
        return instance;
    }

    /**
     * Returns null when the template or its ID is missing. Otherwise each call creates a new view
     * and passes the counts and listeners straight to init.
     */
    public JournalView getView(Context context, LayoutTemplate template, int photoCount, int textCount, JournalView.ItemListener itemListener, JournalView.EditListener mEditListener) {
        if(template == null || TextUtils.isEmpty(template.getTemplateId())){
            Logger2.logError(TAG, "template==null!");
            return null;
        }
        JournalView journalView = new JournalView(context);
        JournalItem journalItem;
        // getJournalItem creates and caches an item on a miss, so the view gets the same item any
        // other caller gets for this ID.
        journalItem = JournalItemCache.getInstance().getJournalItem(template.getTemplateId());
        if (journalItem == null) {
            journalItem = new JournalItem(template.getTemplateId());
            JournalItemCache.getInstance().addJournalItem(template.getTemplateId(), journalItem);
        }
        journalView.init(context, journalItem, template, photoCount, textCount, itemListener, mEditListener);
        return journalView;
    }

}
