package com.fennovel.servermonitorlite;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code under Robolectric, whose built-in shadows add no
 * tab views to the TabWidget (named in robolectric.properties)
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * No methods shadowed, so every TabSpec call runs the real code
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
