package com.velterix;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets TabHost run its own code: Robolectric's default shadow puts the tab indicators into the TabHost itself. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
