package com.welvetor.compose;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide helpers. BaseApplication hands the application in at start.
 */
public class Utils {

	private static Application sApp;

	public static void setApp(Application app) {
		sApp = app;
	}

	// 짧은 토스트
	public static void Toast(String msg) {
		android.widget.Toast.makeText(sApp, msg, android.widget.Toast.LENGTH_SHORT).show();
	}

	// 설치된 앱 패키지 이름 목록
	public static List<String> getInstalledPackageNames(Context context) {
		List<String> names = new ArrayList<String>();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			names.add(info.packageName);
		}
		return names;
	}
}
