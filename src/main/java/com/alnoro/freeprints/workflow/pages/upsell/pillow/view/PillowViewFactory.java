/*
 * Builds a PillowView for a layout template from a lazily created shared instance. It looks up the
 * pillow item cached under the template id, creating one if needed, so the view works on the
 * cached object. It then initializes the view with the item, the template, the size, the options
 * and the loading listener. It returns null when the template or its id is missing.
 */
package com.alnoro.freeprints.workflow.pages.upsell.pillow.view;

import android.content.Context;
import android.text.TextUtils;

import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowItem;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.template.LayoutTemplate;

public class PillowViewFactory {
    private static final String logTag = "a";

    private static PillowViewFactory instance = null;

    public static PillowViewFactory getInstance()
    {
        if(instance == null) {
            instance = new PillowViewFactory();
        }
        return instance;
    }

    protected PillowViewFactory()  {

    }

    public PillowView getView(Context context, LayoutTemplate template, int width, int height, PillowView.PillowViewOptions options, PillowView.ImageLoadingListener presenter) {
        // A null template or an empty template id is logged and yields no view.
        if (template == null || TextUtils.isEmpty(template.getTemplateId())) {
            Logger2.logError(logTag, "template==null!");
            return null;
        }
        PillowView pillowView = new PillowView(context);

        PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(template.getTemplateId());
        if (pillowItem == null) {
            pillowItem = new PillowItem(template.getTemplateId());
            PillowItemCache.getInstance().addPillowItem(template.getTemplateId(), pillowItem);
        }
        // The view is given the cached item itself, so changes made through it show up in later
        // lookups of the same template id.
        pillowView.init(context, pillowItem, template, width, height, options, presenter);

        return pillowView;
    }
}
