// Stand-in for the analytics SDK's agent (obfuscated com.f.a.b_2): records the events it is given.
package com.f.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class b_2 {

	/** Every call in order, e.g. "event screening_click {k=v}", "signIn 123", "signIn WeChat name". */
	public static final List<String> events = new ArrayList<String>();

	/** onEvent */
	public static void a(Context context, String eventId, Map<String, String> values) {
		events.add("event " + eventId + " " + values);
	}

	/** onProfileSignIn */
	public static void c(String userId) {
		events.add("signIn " + userId);
	}

	/** onProfileSignIn with a provider */
	public static void a(String provider, String userId) {
		events.add("signIn " + provider + " " + userId);
	}
}
