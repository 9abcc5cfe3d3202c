package com.velterix.common;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments. A change of the user-visible hint is passed on to
 * onVisibilityChanged once the fragment is attached (a pager sets the hint before that).
 */
public class BaseFragment extends Fragment {

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Before attach the hint is still stored by super, but onVisibilityChanged is not called.
		if (getActivity() != null) {
			onVisibilityChanged(isVisibleToUser);
		}
	}

	public void onVisibilityChanged(boolean visible) {
	}
}
