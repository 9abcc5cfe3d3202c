package com.velterix.common;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the activities that host fragments.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
