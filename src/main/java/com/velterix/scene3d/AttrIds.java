package com.velterix.scene3d;

/**
 * The attribute arrays of the app's custom views (res/values/attrs.xml), in the index order the
 * views read them. res/values/public.xml pins the ids so each array ascends, as
 * obtainStyledAttributes needs.
 */
public final class AttrIds {

	public static final class Styleable {

		/**
		 * 0 active colour, 1 inactive colour, 2 radius, 3 auto hide, 4 fade delay, 5 inactive type,
		 * 6 active type, 7 spacing, 8 extra radius of the active circle.
		 */
		public static final int[] CircleFlowIndicator = { R.attr.activeColor, R.attr.inactiveColor,
				R.attr.radius, R.attr.autoHide, R.attr.fadeDelay, R.attr.inactiveType, R.attr.activeType,
				R.attr.spacing, R.attr.activeExtra };

		/** 0 extra header layout type. */
		public static final int[] CustomListViewAttr = { R.attr.listExtraLayout };

		/** 0 refresh mode, 1 extra layout mode. */
		public static final int[] PullToRefreshViewAttr = { R.attr.refreshMode, R.attr.extraLayoutMode };
	}
}
