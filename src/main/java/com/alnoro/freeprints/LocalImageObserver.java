package com.alnoro.freeprints;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Observes the MediaStore images and tells LocalImageManager's handler (message 1) that the local
 * photos changed.
 */
public class LocalImageObserver extends ContentObserver {

    private final Handler handler;

    public LocalImageObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        handler.sendEmptyMessage(1);
    }
}
