package com.rallanix.util.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.rallanix.util.AppUpdater;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's part of an update check, with Robolectric as the device:
 * mvn -B -q test -Dtest=UpdateExample -Dexample.url=URL (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {
	public static final Signature APP_SIGNATURE = new Signature("0a1b2c3d");

	/** The device: storage mounted, the app installed as versionCode 1 of channel "example". */
	public static Application installApp() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageInfo info = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName());
		info.versionCode = 1;
		info.versionName = "1.0";
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("UMENG_CHANNEL", "example");
		info.signatures = new Signature[] { APP_SIGNATURE };
		return app;
	}

	/** What the device reads of each file the download may be saved as. */
	public static void declareArchives(Application app, String packageName, Signature signature) {
		String name = app.getPackageName().substring(app.getPackageName().lastIndexOf('.') + 1);
		for (int i = 0; i < 1000; i++) {
			PackageInfo archive = new PackageInfo();
			archive.packageName = packageName;
			archive.signatures = new Signature[] { signature };
			shadowOf(app.getPackageManager()).setPackageArchiveInfo(
					app.getCacheDir().getPath() + "/" + name + i + ".apk", archive);
		}
	}

	/** Waits for the update check's request, then shows what it posted to the screen. */
	public static void awaitCheck() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses 更新 and waits for the download to end. */
	public static void pressUpdate(AlertDialog dialog) throws InterruptedException {
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(AppUpdater.class.getName())) {
				thread.join();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws InterruptedException {
		Application app = installApp();
		declareArchives(app, app.getPackageName(), APP_SIGNATURE);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		AppUpdater.checkUpdate(activity, System.getProperty("example.url"));
		awaitCheck();
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		AlertDialog update = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
			System.out.println("dialog: " + (shown.getTitle().length() > 0 ? shown.getTitle() + ": " : "")
					+ shown.getMessage());
			if ("版本更新".contentEquals(shown.getTitle())) {
				update = (AlertDialog) dialog;
			}
		}
		if (update == null) {
			System.out.println("nothing to install");
			return;
		}
		System.out.println("pressing 更新");
		pressUpdate(update);
		Intent install = shadowOf(app).getNextStartedActivity();
		System.out.println(install == null ? "install not started"
				: "install started: " + install.getData() + " (" + install.getType() + ")");
	}
}
