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

        fragment = new TextEditActivityFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.layout_fragment, fragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onStart has created the fragment's view, which setTemplateId fills.
        fragment.setTemplateId(getIntent().getStringExtra("templateId"));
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
