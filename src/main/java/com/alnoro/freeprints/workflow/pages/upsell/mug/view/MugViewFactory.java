/*
 * Builds a MugView for a layout template and initialises it with the MugItem for that template's
 * id, taken from MugItemCache or created and cached on a miss, so views built for the same
 * template id share one item.
 */
package com.alnoro.freeprints.workflow.pages.upsell.mug.view;

import android.content.Context;
import android.text.TextUtils;

import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItem;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache;

/**
 * Factory class for mug view.
 * Mug items are cached by template id and reused between views.
 */
public class MugViewFactory {

    private static final String TAG = "a";
    
    private static MugViewFactory instance;
    
    protected MugViewFactory(){
    }

    /**
     * Creates the single instance lazily on the first call and returns that same instance on every
     * later call.
     */
    public static MugViewFactory getInstance() {
        if( instance == null) {
            instance = new MugViewFactory();
        }
        return instance;
    }

    /**
     * Returns null, after logging, when the template is null or its id is empty; no view is
     * created in that case.
     */
    public MugView getView(Context context, LayoutTemplate template, int w, int h, MugView.ViewOptions options, MugView.MugLoadListener l) {
        
        if( template == null || TextUtils.isEmpty(template.getTemplateId()) ) {
            Logger2.logError(TAG, "template==null!");
            return null;
        }
        MugView view = new MugView(context);
        MugItem item = MugItemCache.getInstance().getMugItem(template.getTemplateId());
        // On a cache miss the new item is stored before init, so the next getView with the same id
        // receives this same instance.
        if( item == null ) {
            item = new MugItem(template.getTemplateId());
            // Add to cache
            MugItemCache.getInstance().addMugItem(template.getTemplateId(), item);
        }
        view.init( context, item, template, w, h, options, l);
        return view;
    }

}
