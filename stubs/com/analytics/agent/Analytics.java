// Stand-in for the analytics agent com.analytics.agent.Analytics: takes the sign-ins and sign-outs it is given and sends none.
package com.analytics.agent;

public class Analytics {

	public static void onSignIn(String userId) {
	}

	public static void onSignOut() {
	}
}
