package com.velterix.common;

/**
 * Cache root of the downloaded lists and the avatar, without a trailing "/"; set by
 * MyApplication.onCreate.
 */
public class PageTitles {

	/**
	 * Null until MyApplication.onCreate runs. Add "/" before a file name.
	 */
	public static String cacheDir;
}
