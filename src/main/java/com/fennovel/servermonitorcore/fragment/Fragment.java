/*
 * Base fragment that adds setupActionBar, which casts the host activity to BaseActivity and sets
 * its action bar subtitle.
 */
package com.fennovel.servermonitorcore.fragment;

import com.fennovel.servermonitorlite.BaseActivity;

public class Fragment extends android.app.Fragment {
    protected boolean isPurchaseFlowInited = false;

    protected void setupActionBar(String subtitle) {
        BaseActivity baseActivity = ((BaseActivity) getActivity());
        baseActivity.getSupportActionBar().setSubtitle(subtitle);
    }
}
