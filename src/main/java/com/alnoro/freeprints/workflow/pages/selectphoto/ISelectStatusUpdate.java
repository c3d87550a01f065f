package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.app.Activity;

import java.util.ArrayList;

/**
 * How the full-screen browser reads and changes the selection of the tab that opened it.
 */
public interface ISelectStatusUpdate {

    boolean deSelectItem(String url);

    ArrayList<String> getImageUrls();

    boolean isItemSelected(String url);

    boolean onFinished();

    SelectPhotoPicker.PhotoWillSelectReturnType selectItem(String url, Activity activity);
}
