/*
 * Holds a fragment class with its argument Bundle and tag in final fields, so a fragment can be
 * described before it is created and added.
 */
package com.alnoro.freeprints.tools;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public final class FragmentEntry {
    public final Class<? extends Fragment> fragmentClass;

    public final Bundle args;

    public final String tag;

    public FragmentEntry(Class<? extends Fragment> fragmentClass, Bundle args, String tag) {
        this.fragmentClass = fragmentClass;
        this.args = args;
        this.tag = tag;
    }
}
