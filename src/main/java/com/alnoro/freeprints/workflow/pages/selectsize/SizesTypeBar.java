/*
 * Shows a three-tab selector for the photo, poster and easel groups and keeps the chosen group as
 * an int from 0 to 2. The constructor inflates the layout, gives the three labels the medium
 * typeface and a text size reduced for the system font scale, and paints the first focus. It then
 * attaches a click handler to each tab container. A click on a tab that is not selected stores the
 * new group, repaints the tabs through setSizeViewFocus, and only then tells the listener the old
 * and new group. getSystemFontScale reads the system font scale by reflection and falls back to
 * 1.0 when that fails.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.freeprints.helper.FontHelper;
import com.alnoro.freeprints.tools.Logger2;
import com.planetart.fpes.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SizesTypeBar extends RelativeLayout {
    
    /**
     * Receives the previous group and the newly selected one; it is called only when the two
     * differ, and only after the bar has repainted.
     */
    public interface OnTypeViewClickListener {
        public void onTypeViewClick(int oldGroupType, int newGroupType);
    }
    
    private ImageView photoIcon;
    private TextView photoLabel;
    private ImageView posterIcon;
    private TextView posterLabel;
    private ImageView easelIcon;
    private TextView easelLabel;

    private LayoutInflater inflater;
    // group types: 0 = photo, 1 = poster, 2 = easel
    private int groupType = 0;
    
    /**
     * Taken from SizesViewBarManager's shared typefaces when it has them, otherwise loaded through
     * FontHelper; only the medium one is applied to the labels here.
     */
    Typeface mediumTypeface = null;
    Typeface regularTypeface = null;
    /**
     * Label size before any font-scale reduction; TextView.setTextSize treats it as scaled pixels.
     */
    private int baseTextSize = 11;

    /**
     * When this is null, tab clicks do nothing: neither the stored group nor the focus changes.
     */
    protected OnTypeViewClickListener listener = null;
    
    public SizesTypeBar(Context context, OnTypeViewClickListener listener) {
        super(context);
        
        this.listener = listener;
        
        if (SizesViewBarManager.mediumTypeface != null) {
            mediumTypeface = SizesViewBarManager.mediumTypeface;
        }
        else {
            mediumTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_medium, true);
        }
        if (SizesViewBarManager.mediumTypeface != null) {
            regularTypeface = SizesViewBarManager.regularTypeface;
        }
        else {
            regularTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_regular, true);
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated layout to this view makes its tabs children of the bar, so the
        // findViewById calls below must come after this inflate.
        inflater.inflate(R.layout.selectsize_typebar, this, true);

        photoIcon = (ImageView) findViewById(R.id.img_photo);
        photoLabel = (TextView) findViewById(R.id.txt_photo);
        posterIcon = (ImageView) findViewById(R.id.img_poster);
        posterLabel = (TextView) findViewById(R.id.txt_poster);
        easelIcon = (ImageView) findViewById(R.id.img_easel);
        easelLabel = (TextView) findViewById(R.id.txt_easel);

        // If no medium typeface could be obtained, the labels keep the typeface set by the layout.
        if (mediumTypeface != null) {
            photoLabel.setTypeface(mediumTypeface);
            posterLabel.setTypeface(mediumTypeface);
            easelLabel.setTypeface(mediumTypeface);
        }
        
        int tabTitleSize = baseTextSize;
        // Shrinks the labels as the system font scale grows, because sp sizes are multiplied by
        // that scale. A scale of 1.3 or more gives 7, 1.2 or more gives 8, 1.1 or more gives 9,
        // and anything below 1.1 keeps 11. For example, at scale 1.3 the label is 7sp, drawn at
        // about 9.1sp.
        systemFontScale = getSystemFontScale();
        if (systemFontScale >= 1.3f) {
            tabTitleSize = baseTextSize - 4;
        }
        else if (systemFontScale >= 1.2f) {
            tabTitleSize = baseTextSize - 3;
        }
        else if (systemFontScale >= 1.1f) {
            tabTitleSize = baseTextSize - 2;
        }
        
        photoLabel.setTextSize(tabTitleSize);
        posterLabel.setTextSize(tabTitleSize);
        easelLabel.setTextSize(tabTitleSize);
        
        // Paints group 0 as focused, since groupType starts at 0.
        setSizeViewFocus(groupType);

        final LinearLayout photoLayout = (LinearLayout) findViewById(R.id.layout_types_photo);
        photoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // A repeated click on the active tab returns early, so the listener never
                    // receives an old group equal to the new one.
                    if (SizesTypeBar.this.listener != null) {
                        if (groupType == 0)
                            return;
                        Logger2.logDebug("test-535", "photo type click");
                        
                        // groupType is updated and the tabs repainted before the callback, so a
                        // listener that calls getGroupType already sees the new value.
                        int oldGroupType = groupType;
                        groupType = 0;
                        setSizeViewFocus(groupType);
                        
                        SizesTypeBar.this.listener.onTypeViewClick(oldGroupType, groupType);
                    }
                }
        });
        
        final LinearLayout posterLayout = (LinearLayout) findViewById(R.id.layout_types_poster);
        // Same flow as the photo tab, using group 1.
        posterLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (SizesTypeBar.this.listener != null) {
                        if (groupType == 1)
                            return;
                        Logger2.logDebug("test-535", "poster type click");

                        int oldGroupType = groupType;
                        groupType = 1;
                        setSizeViewFocus(groupType);

                        SizesTypeBar.this.listener.onTypeViewClick(oldGroupType, groupType);
                    }
                }
        });
        
        final LinearLayout easelLayout = (LinearLayout) findViewById(R.id.layout_types_easel);
        // Same flow as the photo tab, using group 2.
        easelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (SizesTypeBar.this.listener != null) {
                        if (groupType == 2)
                            return;
                        Logger2.logDebug("test-535", "easel type click");

                        int oldGroupType = groupType;
                        groupType = 2;
                        setSizeViewFocus(groupType);

                        SizesTypeBar.this.listener.onTypeViewClick(oldGroupType, groupType);
                    }
                }
        });
    }
    
    public int getGroupType() {
        return groupType;
    }

    protected float systemFontScale;
    protected Configuration configuration = new Configuration();
    /**
     * Gets the global configuration by reflection through
     * ActivityManagerNative.getDefault().getConfiguration(), copies it into the configuration
     * field with updateFrom, and returns its fontScale. If the class or a method is missing, or
     * one of the caught exceptions is thrown, it prints the stack trace and returns 1.0, which
     * leaves the label sizes unreduced.
     */
    protected float getSystemFontScale() {
        
        float scale = 1.0f;
        try {
            Class<?> activityManagerNative = Class.forName("android.app.ActivityManagerNative");  
            try {
                Object amn=null;  
                Configuration config=null;  
  
                Method methodGetDefault =  activityManagerNative.getMethod("getDefault");  
                // For a static method, Method.invoke ignores its receiver argument.
                amn = methodGetDefault.invoke(activityManagerNative);  
                Method methodGetConfiguration =  amn.getClass().getMethod("getConfiguration");
                config = (Configuration) methodGetConfiguration.invoke(amn);  
                configuration.updateFrom(config);
                scale = configuration.fontScale;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();  
            } catch (SecurityException e) {
                e.printStackTrace();  
            } catch (IllegalAccessException e) {
                e.printStackTrace();  
            } catch (InvocationTargetException e) {
                e.printStackTrace();  
            } catch (NoSuchMethodException e) {
                e.printStackTrace();  
            }  
        } catch (ClassNotFoundException e) {
            e.printStackTrace();  
        }  
        return scale;
    }

    /**
     * Only stores the value; the icons and label colors keep showing the previous group until
     * setSizeViewFocus runs.
     */
    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    /**
     * Gives the chosen group's label the focused color and its icon the pressed image, and gives
     * the other two tabs a shared unfocused color and their normal icons. A value outside 0 to 2
     * matches no case and changes nothing.
     */
    protected void setSizeViewFocus(int group) {
        switch (group) {
        case 0:
            photoLabel.setTextColor(0xFF00B4D5);
            posterLabel.setTextColor(0xFF919193);
            easelLabel.setTextColor(0xFF919193);
            photoIcon.setImageResource(R.drawable.prints_press);
            posterIcon.setImageResource(R.drawable.poster_normal);
            easelIcon.setImageResource(R.drawable.easelpanels_normal);
            break;
        case 1:
            photoLabel.setTextColor(0xFF919193);
            posterLabel.setTextColor(0xFF00B4D5);
            easelLabel.setTextColor(0xFF919193);
            photoIcon.setImageResource(R.drawable.prints_normal);
            posterIcon.setImageResource(R.drawable.poster_press);
            easelIcon.setImageResource(R.drawable.easelpanels_normal);
            break;
        case 2:
            photoLabel.setTextColor(0xFF919193);
            posterLabel.setTextColor(0xFF919193);
            easelLabel.setTextColor(0xFF00B4D5);
            photoIcon.setImageResource(R.drawable.prints_normal);
            posterIcon.setImageResource(R.drawable.poster_normal);
            easelIcon.setImageResource(R.drawable.easelpanels_press);
            break;
        }
    }
}
