package com.alnoro.freeprints.workflow.pages.holidaycard.editor;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.alnoro.freeprints.FBYActivity;
import com.planetart.fpes.R;

/**
 * Host of the card caption editor (TextEditActivityFragment). Started for a result with the extra
 * "templateId"; the fragment sets result code 2 when the caption changed and finishes the screen.
 */
public class TextEditActivity extends FBYActivity {

    protected TextEditActivityFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holiday_editor);
        setmToolbar(R.id.holidaycardbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);// Show back arrow
            actionBar.setDisplayShowTitleEnabled(false);
        }

        String templateId = null;
        Bundle b = this.getIntent().getExtras();
        if (b != null && b.containsKey("templateId")) {
            templateId = b.getString("templateId");
        }

        fragment = new TextEditActivityFragment();
        fragment.setTemplateId(templateId);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.layout_fragment, fragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // The fragment asks about unsaved text and finishes the screen itself.
        if (fragment != null) {
            fragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
