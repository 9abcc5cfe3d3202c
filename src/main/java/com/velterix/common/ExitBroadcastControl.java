/*
 * Finishes the given activity when a broadcast with the registered action arrives. Call register
 * before unregister; unregister does nothing when no receiver is held or it has already run.
 */
package com.velterix.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Finishes an activity when the given broadcast (e.g. "finish") arrives.
 */
public class ExitBroadcastControl {

	private Context context;
	private Activity activity;
	private BroadcastReceiver receiver;

	public ExitBroadcastControl(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

	public void register(String action) {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				activity.finish();
			}
		};
		// The receiver is registered on the stored context, the same one unregister uses to remove
		// it.
		context.registerReceiver(receiver, new IntentFilter(action));
	}

	public void unregister() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
}
