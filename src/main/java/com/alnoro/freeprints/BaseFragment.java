package com.alnoro.freeprints;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {

    /**
     * Called from onDetach; subclasses free what they hold here.
     */
    protected abstract void release();

    public void onNavBarStateChanged(boolean shown) {}

    // onDetach() is called when fragment is detached from activity(either onDestroy() is called or backstatck is removed)
    @Override
    public void onDetach() {
        super.onDetach();
        // Runs on every detach, before the leak watcher starts, so references are already dropped
        // when it looks.
        release();

        // watch out memory leak in fragment and destroy.
        PurpleRainApp.getRefWatcher().watch(this);
    }

}
