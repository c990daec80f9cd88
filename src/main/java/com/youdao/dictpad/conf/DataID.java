/*
 * Integer identifiers for user lookups and the user database, all zero.
 */
package com.youdao.dictpad.conf;

public class DataID {
	public static final int USER_FIND_USER_EXIST=0;
	public static final int USER_DATABASE_ID=0;
	public static final int USER_DATABASE_VERSION=0;
}
