/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent, which no registry serves.
 * It keeps only the calls that AppUpdater makes; the analytics and online-update
 * service behind them is not rebuilt, so each call does nothing.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	public static void onError(Context context) {
	}

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void update(Context context) {
	}
}
