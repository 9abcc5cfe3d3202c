// Stand-in for the analytics agent com.analytics.agent.Analytics: records the sign-ins and sign-outs it is given.
package com.analytics.agent;

import java.util.ArrayList;
import java.util.List;

public class Analytics {

	/** Every call in order: "signIn <id>" or "signOut". */
	public static final List<String> events = new ArrayList<String>();

	public static void onSignIn(String userId) {
		events.add("signIn " + userId);
	}

	public static void onSignOut() {
		events.add("signOut");
	}
}
