package com.rallanix.util;

import static com.rallanix.util.example.UpdateExample.APP_SIGNATURE;
import static com.rallanix.util.example.UpdateExample.awaitCheck;
import static com.rallanix.util.example.UpdateExample.declareArchives;
import static com.rallanix.util.example.UpdateExample.installApp;
import static com.rallanix.util.example.UpdateExample.pressUpdate;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
	private final byte[] apk = new byte[50000];
	private TestServer server;
	private Application app;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		new Random(7).nextBytes(apk);
		server = new TestServer();
		server.answer("/app.apk", 200, apk);
		app = installApp();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.server.stop(0);
	}

	private void check(String json) throws InterruptedException {
		server.answer("/android/app_update.php", 200, json.getBytes());
		AppUpdater.checkUpdate(activity, server.url("/android/app_update.php"));
		awaitCheck();
	}

	private void checkAndPressUpdate() throws InterruptedException {
		check("{\"update\":\"" + server.url("/app.apk") + "\"}");
		pressUpdate(ShadowAlertDialog.getLatestAlertDialog());
	}

	private File[] savedApks() {
		return app.getCacheDir().listFiles((dir, name) -> name.endsWith(".apk"));
	}

	@Test
	public void checkUpdateShowsNoticesAndInstallsTheDownload() throws Exception {
		declareArchives(app, app.getPackageName(), APP_SIGNATURE);
		check("{\"toast\":\"hello\",\"dialog\":\"notice\",\"update\":\"" + server.url("/app.apk") + "\"}");

		String query = server.requests.get(0);
		assertEquals(new HashSet<>(Arrays.asList("versionCode=1", "versionName=1.0",
				"packageName=org.robolectric.default", "umengChannel=example")),
				new HashSet<>(Arrays.asList(query.substring(query.indexOf('?') + 1).split("&"))));
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertEquals("notice", shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());

		pressUpdate(ShadowAlertDialog.getLatestAlertDialog());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File saved = new File(install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		assertEquals("saved in the app's own storage, not shared storage", app.getCacheDir(), saved.getParentFile());
	}

	@Test
	public void archiveOfAnotherPackageOrSignerIsDeletedAndNotInstalled() throws Exception {
		declareArchives(app, "com.other.app", APP_SIGNATURE);
		checkAndPressUpdate();
		declareArchives(app, app.getPackageName(), new Signature("ffee"));
		checkAndPressUpdate();

		assertEquals(2, server.requests.stream().filter(r -> r.startsWith("/app.apk")).count());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, savedApks().length);
	}

	@Test
	public void withoutSdCardUpdateDownloadsNothing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		checkAndPressUpdate();

		assertEquals("由于SD卡暂时不可用,升级失败 -_-", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.requests.size());
	}

	@Test
	public void withoutNetworkNoRequestIsMade() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		check("{\"toast\":\"hello\"}");

		assertTrue(server.requests.isEmpty());
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
