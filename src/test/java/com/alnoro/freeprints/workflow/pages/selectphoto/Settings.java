package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.planetart.fpes.R;

import static org.junit.Assert.fail;

/** The settings screen's list as the user reads it. */
final class Settings {
    private Settings() {
    }

    /** The sign-out switch of the row titled by the first item of that row's string array. */
    static Button signOutSwitch(ListView list, int rowArray) {
        String title = list.getResources().getStringArray(rowArray)[0];
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            Button b = find(list.getChildAt(i), title);
            if (b != null) {
                return b;
            }
        }
        fail("no settings row " + title);
        return null;
    }

    private static Button find(View row, String title) {
        TextView header = (TextView) row.findViewById(R.id.item_header);
        View button = row.findViewById(R.id.ctrl_switch);
        if (header != null && title.contentEquals(header.getText()) && button instanceof Button) {
            return (Button) button;
        }
        return null;
    }
}
