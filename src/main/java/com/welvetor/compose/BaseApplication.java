/*
 * Passes the application instance to Utils at startup and defines the SharedPreferences file name
 * constant.
 */
package com.welvetor.compose;

import android.app.Application;

public class BaseApplication extends Application {

	// --------------------------------------------------------------------------
	//
	// 각종 SharedPreferences
	//
	// --------------------------------------------------------------------------
	public static final String prefConf = "tamagoPref";

	@Override
	public void onCreate() {
		super.onCreate();

		Utils.setApp(this);
	}
}
