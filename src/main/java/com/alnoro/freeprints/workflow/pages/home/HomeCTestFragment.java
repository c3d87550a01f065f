/*
 * A fragment built on BaseFragment whose release hook does nothing.
 */
package com.alnoro.freeprints.workflow.pages.home;

import com.alnoro.freeprints.BaseFragment;

public class HomeCTestFragment extends BaseFragment {

    @Override
    protected void release() {

    }

}
