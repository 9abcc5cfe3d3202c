// Stand-in for the analytics agent com.analytics.agent.Analytics: takes the events, sign-ins and sign-outs it is given and sends none.
package com.analytics.agent;

import android.content.Context;

import java.util.Map;

public class Analytics {

	public static void onEvent(Context context, String eventId, Map<String, String> values) {
	}

	public static void onSignIn(String userId) {
	}

	public static void onSignIn(String provider, String userId) {
	}

	public static void onSignOut() {
	}
}
