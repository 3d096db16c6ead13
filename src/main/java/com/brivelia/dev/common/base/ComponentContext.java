/*
 * Holds process-wide static state: the application Context and Application, the current package
 * code and a few global flags that other classes read directly. setApplication or setContext must
 * run before getContext, getPackageName or getAppName, because those read mContext directly.
 */
package com.brivelia.dev.common.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.brivelia.dev.common.util.AppInitializer;

public class ComponentContext {
	private static Context mContext;
	private static Application mApp;
	public static final String PC_JD = "sp";
	public static final String PC_CM = "cm";
	public static final String PC_ZD = "zd";
	public static final String PC_HW = "hw";
	private static final String PC_XW = "xw";
	/**
	 * Defaults to the private PC_XW value until setPackageCode replaces it.
	 */
	public static String Package_Code = PC_XW;
	public static boolean mIsAdEnable = true;
	public static boolean isDebug = false;
	public static boolean isCM = false;

	public static void setContext(Context context) {
		mContext = context.getApplicationContext();
	}
	public static String getAppName() {
		PackageManager pm = mContext.getPackageManager();
		String appName = "";
		try {
			ApplicationInfo applicationInfo = pm.getApplicationInfo(mContext.getPackageName(), 0);
			appName = (String) pm.getApplicationLabel(applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appName;
	}

	public static void setPackageCode(String packageCode){
		Package_Code = packageCode;
		// isCM is recomputed on every call, so it is true only while the code equals PC_CM.
		// UpgradeDialog reads it to choose its layout and to turn off goToDangbei.
		ComponentContext.isCM = PC_CM.equals(packageCode);
	}
	public static Context getContext() {
		return mContext;
	}
	
	public static final String getPackageName() {
		return getContext().getPackageName();
	}

	public static void setApplication(Application application) {
		mApp = application;
		mContext = application.getApplicationContext();
		// AppInitializer.init runs after mContext is set, so it receives the application context.
		AppInitializer.init(mContext);
	}

	public static Application getApplication() {
		return mApp;
	}
}
