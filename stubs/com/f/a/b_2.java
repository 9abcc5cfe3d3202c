// Stand-in for the analytics SDK's agent (obfuscated com.f.a.b_2): takes the events it is given and sends none.
package com.f.a;

import android.content.Context;

import java.util.Map;

public class b_2 {

	/** onEvent */
	public static void a(Context context, String eventId, Map<String, String> values) {
	}

	/** onProfileSignIn */
	public static void c(String userId) {
	}

	/** onProfileSignIn with a provider */
	public static void a(String provider, String userId) {
	}
}
