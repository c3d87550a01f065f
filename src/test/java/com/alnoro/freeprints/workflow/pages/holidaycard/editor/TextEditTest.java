/*
 * Seeds a greeting for template HC100 in HolidayCardCart, then opens the card's text editor on
 * that template. The test edits the text and checks that the cart holds the new greeting once Done
 * closes the screen.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.editor;

import android.content.Intent;
import android.widget.EditText;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.HolidayCardTemplateManager;
import com.alnoro.freeprints.workflow.pages.rewards.Member;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextEditTest {

    /** The greeting editor as the card's review opens it (this build closes the card flow itself). */
    @Test
    public void greetingShownAndChanged() {
        Member.launchHome();
        Flow.waitUntil("card templates from the shop", HolidayCardTemplateManager::isReady);
        HolidayCardCart.getInstance().updateText("HC100", "Happy Holidays", 36, 0xFFB22222);

        // The editor finds its template through the templateId extra, so the extra must match the
        // ID the text was stored under.
        TextEditActivity editor = Flow.start(new Intent(Flow.context(), TextEditActivity.class).putExtra("templateId", "HC100"));
        EditText text = (EditText) editor.findViewById(R.id.text_caption);
        assertEquals("Happy Holidays", text.getText().toString());

        text.setText("Love from the Lees");
        editor.findViewById(R.id.button_done).performClick();
        // Done renders and saves before the screen finishes, so isFinishing is polled instead of
        // being checked at once.
        Flow.waitUntil("greeting rendered and saved", editor::isFinishing);
        assertEquals(2, shadowOf(editor).getResultCode());
        assertEquals("Love from the Lees", HolidayCardCart.getInstance().getItemByTemplateID("HC100").getText());
    }
}
