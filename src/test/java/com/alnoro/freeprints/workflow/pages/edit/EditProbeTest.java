package com.alnoro.freeprints.workflow.pages.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alnoro.freeprints.workflow.pages.selectsize.Shopper.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditProbeTest {
    @Test
    public void probe() throws Exception {
        photosOnDevice("a.jpg:1800:1200", "b.jpg:1200:1800");
        SelectSizeActivity ss = pickPhotos("a.jpg", "b.jpg");
        View img = ss.findViewById(R.id.select_size_box_image);
        System.out.println("IMG " + img + " clickable=" + (img == null ? null : img.hasOnClickListeners()));
        img.performClick();
        Intent ei = shadowOf(ss).getNextStartedActivityForResult().intent;
        System.out.println("EDITOR INTENT " + ei + " " + ei.getExtras());
        EditorActivity ed = Flow.start(ei);
        ImageTouchView itv = (ImageTouchView) ed.findViewById(R.id.image);
        Flow.waitUntil("image", () -> itv.getMaskHelper() != null);
        System.out.println("ED " + screen(ed) + " root=" + ed.findViewById(R.id.root_layout).getWidth() + "x" + ed.findViewById(R.id.root_layout).getHeight());
        System.out.println("META0 " + meta(itv.getMaskHelper().getRelativeMeta()));
        ed.editorOnClick(ed.findViewById(R.id.menuRotate));
        for (int i = 0; i < 20; i++) { idle(50); Thread.sleep(30); }
        System.out.println("META-rot " + meta(itv.getMaskHelper().getRelativeMeta()));
        ed.editorOnClick(ed.findViewById(R.id.menuFlip));
        for (int i = 0; i < 20; i++) { idle(50); Thread.sleep(30); }
        System.out.println("META-flip " + meta(itv.getMaskHelper().getRelativeMeta()));
        ed.editorOnClick(ed.findViewById(R.id.menuGray));
        idle(300);
        System.out.println("META-gray " + meta(itv.getMaskHelper().getRelativeMeta()));
        long t = SystemClock.uptimeMillis();
        int cx = itv.getWidth() / 2, cy = itv.getHeight() / 2;
        itv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        for (int k = 1; k <= 10; k++) itv.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, cx + k * 8, cy + k * 3, 0));
        itv.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, cx + 80, cy + 30, 0));
        for (int i = 0; i < 20; i++) { idle(50); Thread.sleep(30); }
        System.out.println("META-drag " + meta(itv.getMaskHelper().getRelativeMeta()) + " save=" + ed.findViewById(R.id.editor_save_button).isEnabled());
        ed.findViewById(R.id.editor_save_button).performClick();
        System.out.println("FINISH " + ed.isFinishing() + " result=" + shadowOf(ed).getResultCode());
        Cart.CartItem item = Cart.getInstance().getItems().get(0);
        System.out.println("CARTMETA " + meta(item.getEditInfo("4x6")));
        System.out.println("JSON " + item.exportJSONObject());
    }

    static String meta(PhotoEditHelper.ImageMeta m) {
        return m == null ? "null" : "zoom=" + m.zoom + " rot=" + m.rotate + " off=" + m.offsetX + "," + m.offsetY + " flip=" + m.flipped + " filter=" + m.filterEffect;
    }
}
