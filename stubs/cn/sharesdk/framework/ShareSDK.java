// Stand-in for the ShareSDK social sign-in/share SDK's entry point (cn.sharesdk.framework.ShareSDK).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/** The stand-in's platforms need no set-up. */
	public static void initSDK(Context context) {
	}
}
