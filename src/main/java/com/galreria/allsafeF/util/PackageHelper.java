/*
 * Answers questions about packages and running tasks: the app's version name, which package and
 * activity are in front, whether a newer dotted version exists, and whether a uid belongs to this
 * app. The package and activity managers are fetched once in the constructor from the application
 * context and reused by every method.
 */
package com.galreria.allsafeF.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galreria.allsafeF.base.BaseContext;

public class PackageHelper extends BaseContext {
	private PackageManager xPackageManager;
	private ActivityManager xActivityManager;

	public PackageHelper(Context base) {
		super(base);

		xPackageManager = getApplicationContext().getPackageManager();
		xActivityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	}

	public String getAppVersion(String name) {
		PackageInfo xPackageInfo;
		// Stays empty when the named package is not installed.
		String version = "";

		try {
			xPackageInfo = xPackageManager.getPackageInfo(name, PackageManager.GET_META_DATA);
			version = xPackageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) { }

		return version;
	}

	public String getAppVersion() {
		return getAppVersion(getApplicationContext().getPackageName());
	}

	/**
	 * Returns the count-th task, counting from the most recent; count must be from 1 up to the
	 * number of tasks returned, or get throws.
	 */
	public ActivityManager.RunningTaskInfo getRunningTaskInfo(int count) {
		return xActivityManager.getRunningTasks(count).get(count - 1);
	}

	public String getTopPackage() {
		return getRunningTaskInfo(1).topActivity.getPackageName();
	}

	public String getTopActivity() {
		return getRunningTaskInfo(1).topActivity.getShortClassName();
	}

	public boolean isTopActivity(Class<?> cless) {
		return getRunningTaskInfo(1).topActivity.getClassName().equals(cless.getName());
	}

	public boolean isBackground() {
		return !getTopPackage().equals(getApplicationContext().getPackageName());
	}

	/**
	 * Compares the dotted parts left to right as integers, and the first part that differs
	 * decides; for example, installed "1.2.3" against web "1.10.0" gives 2 < 10, so true. Extra
	 * parts in web are ignored, so "1.2" against "1.2.1" gives false. Any exception, such as a
	 * non-numeric part or a web string shorter than the installed one once the shared parts match,
	 * also ends in false.
	 */
	public boolean isUpdateNeed(String web) {
		try {
			String[] org = getAppVersion().split("\\.");
			String[] tmp = web.split("\\.");

			if (tmp.length < org.length) {
				String[] tmp2 = new String[org.length];

				for (int index = 0; index < tmp.length ; index++) {
					tmp2[index] = tmp[index];
				}
			}

			for (int index = 0; index < org.length ; index++) {
				if (Integer.parseInt(org[index]) < Integer.parseInt(tmp[index])) {
					return true;
				}
				if (Integer.parseInt(org[index]) > Integer.parseInt(tmp[index])) {
					return false;
				}
			}
		} catch(Exception e) { }

		return false;
	}

	/**
	 * True when any package sharing this uid is the app's own package.
	 */
	public boolean isPackageUid(int uid) {
		boolean isPackageUid = false;

		for (String packageName : xPackageManager.getPackagesForUid(uid)) {
			if (packageName.equals(getApplicationContext().getPackageName())) {
				isPackageUid = true;
				break;
			}
		}

		return isPackageUid;
	}
}
