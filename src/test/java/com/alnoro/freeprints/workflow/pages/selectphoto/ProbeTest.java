package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.webkit.WebView;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        SelectPhotoActivity spa = Picker.open();
        System.out.println("SOURCES " + java.util.Arrays.toString(Picker.sources(spa)));
        for (Source s : Picker.sources(spa)) {
            if (s == Source.Local) continue;
            try {
                SelectPhotoFragmentBase tab = Picker.tab(spa, s);
                Picker.idle(1000);
                WebView web = (WebView) tab.getView().findViewById(R.id.web);
                ShadowActivity.IntentForResult r = shadowOf(spa).getNextStartedActivityForResult();
                System.out.println("TAB " + s + " state=" + tab.getState() + " web=" + shadowOf(web).getLastLoadedUrl()
                        + " started=" + (r == null ? null : r.intent + "/" + r.requestCode) + " dialog=" + ShadowDialog.getLatestDialog()
                        + " texts=" + Flow.texts(tab.getView()));
            } catch (Throwable t) {
                System.out.println("TAB " + s + " FAILED " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
