/*
 * Scales and positions a bitmap with an image matrix, the way the tutorial background layout
 * expects. The scale fits the bitmap's width to the view, or its content area to the height left
 * after the toolbar, a 50dp button and the status bar, whichever is smaller. The matrix is rebuilt
 * when a bitmap is set and when the view's size changes.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

public class FitXBottomView extends AppCompatImageView {

    private int mode = -1;

    public FitXBottomView(Context context) {
        super(context);
    }

    public FitXBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitXBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Assumes the drawable is a BitmapDrawable. setImageBitmap and the type check in onSizeChanged
     * both ensure this.
     */
    private void resetMatrix() {
        float titleTopMargin;
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        BitmapDrawable mDrawable = (BitmapDrawable) getDrawable();
        Bitmap bmp = mDrawable.getBitmap();
        boolean isPad = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4;
        boolean isS8Phone = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PHONE_1x2;

        // Device type picks the pad, 1x2 phone or default set of design dimensions. The same
        // choice applies to the content height and the title margin below.
        int res_id = R.dimen.tutorial_bg_width;
        if (isPad) {
            res_id = R.dimen.tutorial_bg_width_pad;
        } else if (isS8Phone) {
            res_id = R.dimen.tutorial_bg_width_s8;
        }
        float drawableWidth = getResources().getDimension(res_id);
        if (bmp != null) {
            int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
            int buttonHeight = AndroidUtils.dipToPixels(50);
            int statusHeight = AndroidUtils.getStatusHeight(getContext());
            // Ratio of the design width to the bitmap width. A 500px design width on a 1000px
            // bitmap gives 0.5.
            float drawableScaleFactor = drawableWidth / bmp.getWidth();
            int content_res_id = R.dimen.tutorial_content_height;
            if (isPad) {
                content_res_id = R.dimen.tutorial_content_height_pad;
            } else if (isS8Phone) {
                content_res_id = R.dimen.tutorial_content_height_s8;
            }
            // Converts the design content height into bitmap pixels. With a factor of 0.5, 800px
            // of design height becomes 1600 bitmap pixels.
            float content_real_height = getResources().getDimension(content_res_id) / drawableScaleFactor;
            // Whichever fit is tighter wins. For a 1080px-wide view and a 1000px bitmap, the width
            // scale is 1.08, used unless the available height divided by the content height is
            // smaller.
            float scale = Math.min(screenWidth / (float) bmp.getWidth(), (screenHeight - toolbarHeight - buttonHeight - statusHeight) / content_real_height);
            bmp.getHeight();
            int top_res_id = R.dimen.tutorial_title_top_margin;
            if (isPad) {
                top_res_id = R.dimen.tutorial_title_top_margin_pad;
            } else if (isS8Phone) {
                top_res_id = R.dimen.tutorial_title_top_margin_s8;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                titleTopMargin = (((float) getResources().getDimensionPixelSize(top_res_id)) * scale) / drawableScaleFactor;
                toolbarHeight += statusHeight;
            } else {
                titleTopMargin = (((float) getResources().getDimensionPixelSize(top_res_id)) * scale) / drawableScaleFactor;
            }
            // Shifts the image up by the scaled title margin and down by the toolbar height. On
            // Lollipop and later, that height includes the status bar.
            float top = -(titleTopMargin - toolbarHeight);
            // Centers the scaled bitmap horizontally.
            float left = (((float) screenWidth) - (((float) bmp.getWidth()) * scale)) / 2.0f;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Logger2.logDebug("FitXBottomView", "resetMatrix: scroll Y = " + top);
            matrix.postTranslate(left, top);
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ((oldw != w || oldh != h) && getDrawable() != null && (getDrawable() instanceof BitmapDrawable)) {
            resetMatrix();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetMatrix();
    }
}
