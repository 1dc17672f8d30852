/*
 * Runs an update check as a one-shot AsyncTask. The background step calls the MobclickAgent update
 * methods once per process. It then sends the app's version code, version name, package name and
 * channel as GET parameters through HttpRequest, and turns each top-level key of the JSON reply
 * into a name/value pair. On the UI thread, a null result starts a new task against the next
 * server in a fixed fallback chain, while a reply is acted on by its "toast", "dialog" and
 * "update" keys. An "update" key leads to a download on a worker thread into the cache directory,
 * a package-name and signature check against the installed app, and then a hand-off to the system
 * installer.
 */
package com.rallanix.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdater extends AsyncTask<Void, Void, List<NameValuePair>> {

	/**
	 * Scratch fields written while walking the reply in onPostExecute; updateValue is read later,
	 * when the update button is clicked, not when the dialog is built.
	 */
	private String key;
	private String toastValue;
	private String dialogValue;
	private String updateValue;

	private String mUpdateUri;
	private Context mContext;

	/**
	 * Static, so the MobclickAgent calls in doInBackground run for the first task in the process
	 * and are skipped by every later task, fallback retries included.
	 */
	private static boolean umengHasUpdated = false;

	/**
	 * A null updateUri selects the first fallback server, so checkUpdate(context) starts at the
	 * head of the chain.
	 */
	private AppUpdater(Context context, String updateUri) {
		if (updateUri != null) {
			mUpdateUri = updateUri;
		} else {
			mUpdateUri = AppUpdater.URL_UPDATE_1;
		}
		mContext = context;
	}

	/**
	 * Fallback chain walked by onPostExecute: a failed request to the first server moves to the
	 * second, the second moves to the third, and the third ends the chain.
	 */
	private static final String URL_UPDATE_1 = "http://updates-a.example/android/app_update.php";
	private static final String URL_UPDATE_2 = "http://updates-b.example/android/app_update.php";
	private static final String URL_UPDATE_3 = "http://updates-c.example/android/app_update.php";

	public static void checkUpdate(Context context) {
		checkUpdate(context, null);
	}

	public static void checkUpdate(Context context, String updateUri) {
		new AppUpdater(context, updateUri).execute();
	}

	/**
	 * Returns null when offline or when HttpRequest yields no JSON object, and that null is what
	 * makes onPostExecute try another server. A reply such as {"toast":"hi"} becomes one pair
	 * named toast with value hi.
	 */
	private List<NameValuePair> checkUpdate() {
		List<NameValuePair> list = null;
		if (Util.isConnected(mContext)) {
			HttpRequest req = new HttpRequest(mUpdateUri);
			req.addStringParm("versionCode", Util.getVersionCode(mContext));
			req.addStringParm("versionName", Util.getVersionName(mContext));
			req.addStringParm("packageName", Util.getPackageName(mContext));
			req.addStringParm("umengChannel", Util.getUmengChannel(mContext));
			JSONObject json = req.excuteForJson();
			if (json != null) {
				list = new ArrayList<NameValuePair>();
				Iterator<String> its = json.keys();
				String key;
				while (its.hasNext()) {
					key = its.next();
					String value = null;// default value
					// A key whose value cannot be read as a string is still added, with a null
					// value.
					try {
						value = json.getString(key);
					} catch (JSONException e) {
						e.printStackTrace();
						Log.v("error when pars json " + json.toString()
								+ "  in getBootPush");
					}
					list.add(new BasicNameValuePair(key, value));
				}
			}
		}
		return list;
	}

	@Override
	protected List<NameValuePair> doInBackground(Void... params) {
		if (!umengHasUpdated) {
			MobclickAgent.onError(mContext);
			MobclickAgent.setUpdateOnlyWifi(false);
			MobclickAgent.updateOnlineConfig(mContext);
			MobclickAgent.update(mContext);
			umengHasUpdated = true;
		}
		return checkUpdate();
	}

	@Override
	protected void onPostExecute(List<NameValuePair> result) {
		// Fallback happens only while the network is still up; offline, the chain just stops. A
		// custom URL that fails restarts at the first server, so it can lead to at most three more
		// requests before the chain ends.
		if (result == null) {
			// fall back to the next update server
			if (true == Util.isConnected(mContext)) {// if network is ok,then we
														// change the url
				if (true == mUpdateUri.equals(URL_UPDATE_1)) {
					new AppUpdater(mContext, URL_UPDATE_2).execute();
				} else if (true == mUpdateUri.equals(URL_UPDATE_2)) {
					new AppUpdater(mContext, URL_UPDATE_3).execute();
				} else if (true == mUpdateUri.equals(URL_UPDATE_3)) {
					// don't go on while the url is the last one
				} else {
					// a custom url failed, start over with the first server
					new AppUpdater(mContext, URL_UPDATE_1).execute();
				}
			}
		} else {
			// Keys other than toast, dialog and update are ignored. Each matching key shows its
			// own toast or dialog, so one reply can raise several at once.
			for (NameValuePair pair : result) {
				key = pair.getName();
				if (key.equals("toast")) {
					toastValue = pair.getValue();
					Toast.makeText(mContext, toastValue, Toast.LENGTH_LONG)
							.show();
				} else if (key.equals("dialog")) {
					dialogValue = pair.getValue();
					// Errors while building or showing the dialog are caught, so the remaining
					// pairs are still handled.
					try {
						new AlertDialog.Builder(mContext)
								.setMessage(dialogValue)
								.setNeutralButton(
										"确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (key.equals("update")) {
					updateValue = pair.getValue();
					try {
						new AlertDialog.Builder(mContext)
								.setIcon(
										mContext.getApplicationInfo().icon)
								.setTitle("版本更新")
								.setMessage("有新版本发布,必须更新后才能继续使用,是否下载更新？")
								.setNeutralButton(
										"更新",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												try {
													// The value of the update key is used as the
													// download URL of the new APK.
													installApk(updateValue);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}).show();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	private void installApk(final String uri) {
		// A mutable holder lets the cancel listener, which can only capture final locals, stop the
		// download thread's read loop.
		class Signal {
			boolean Continue = true;
		}
		final Signal signal = new Signal();
		if (Util.hasSDCard()) {
			// Takes the last segment of the package name, so com.rallanix.demo gives demo and a
			// file such as <cache>/demo417.apk; the random suffix runs from 0 to 999.
			String appName = mContext.getApplicationInfo().packageName
					.substring(mContext.getApplicationInfo().packageName
							.lastIndexOf(".") + 1);
			final String APKTEMP = mContext.getCacheDir().getPath() + "/" + appName
					+ (int) (Math.random() * 1000) + ".apk";
			final ProgressDialog mpDialog = new ProgressDialog(mContext);
			mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mpDialog.setTitle("新版本");
			mpDialog.setIcon(mContext.getApplicationInfo().icon);
			mpDialog.setMessage("正在下载新版本，请稍候");
			mpDialog.setProgress(0);
			mpDialog.setSecondaryProgress(0);
			mpDialog.setIndeterminate(false);
			mpDialog.setCancelable(true);
			mpDialog.setButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							signal.Continue = false;
							dialog.cancel();
						}
					});

			new Thread() {
				@Override
				public void run() {
					InputStream is = null;
					FileOutputStream fos = null;
					try {
						URL url = new URL(uri);
						URLConnection conn = url.openConnection();
						// This is -1 when the server sends no length, and that value then becomes
						// the progress bar's maximum.
						int max = conn.getContentLength();
						mpDialog.setMax(max);
						int count;
						is = conn.getInputStream();
						int downloaded = 0;
						File file = new File(APKTEMP);
						fos = new FileOutputStream(file);
						byte buf[] = new byte[1024 * 10];
						boolean finished = false;
						// The cancel flag is tested only after a chunk is written, so a cancel
						// lets at most one more chunk through. Only reaching end of stream sets
						// finished.
						do {
							count = is.read(buf);
							if (count <= 0) {
								mpDialog.dismiss();
								finished = true;
								break;
							}
							downloaded += count;
							fos.write(buf, 0, count);
							mpDialog.setProgress(downloaded);

						} while (signal.Continue);
						mpDialog.dismiss();
						fos.close();
						is.close();
						if (!finished) {
							// cancelled by the user, don't install
							return;
						}
					} catch (Exception e) {
						// After a failure the code still falls through to the file check below, so
						// whatever part was written is installed only if it passes
						// matchesInstalledPackage.
						e.printStackTrace();
						Log.e("error when download apk file");
						mpDialog.cancel();
						try {
							if (fos != null) {
								fos.close();
							}
							if (is != null) {
								is.close();
							}
						} catch (Exception closeError) {
							closeError.printStackTrace();
						}
					}
					File tempFile = new File(APKTEMP);
					if (tempFile.exists()) {
						// An APK with another package name or not signed like the running app is
						// deleted instead of installed.
						if (!matchesInstalledPackage(APKTEMP)) {
							Log.e("downloaded apk does not match the installed package");
							tempFile.delete();
							return;
						}
						// the installer runs as another user: let it read, not write
						tempFile.setReadable(true, false);
						// The installer is started from a plain context, which needs
						// FLAG_ACTIVITY_NEW_TASK.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.parse("file://" + APKTEMP),
								"application/vnd.android.package-archive");
						mContext.startActivity(intent);
					}
				}
			}.start();
			mpDialog.show();
		} else {
			Toast.makeText(mContext, "由于SD卡暂时不可用,升级失败 -_-",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * True only when the archive parses, carries at least one signature, has this app's package
	 * name, and its signer set equals the installed one. Sets are compared, so order does not
	 * matter, but an extra or missing signer fails; any exception yields false.
	 */
	private boolean matchesInstalledPackage(String apkPath) {
		try {
			PackageManager pm = mContext.getPackageManager();
			String packageName = mContext.getPackageName();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !packageName.equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays
							.asList(installed.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
