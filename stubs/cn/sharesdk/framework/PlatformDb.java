// Stand-in for ShareSDK's PlatformDb: the account a platform is signed in with.
package cn.sharesdk.framework;

public class PlatformDb {

	String userId;

	public String getUserId() {
		return userId;
	}
}
