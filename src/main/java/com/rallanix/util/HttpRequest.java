/*
 * Builds and sends a single HTTP request through the Apache HttpClient. Callers add string
 * parameters, files or a raw body, then call one excute method once. excute creates the client and
 * request, attaches parameters (a query string for GET, a raw or multipart body for POST), reads a
 * 200 response fully into bytes while reporting progress, and shuts the connection manager down.
 * The String, JSON and Bitmap helpers wrap excute. Every failure returns null, and a non-200
 * status is kept for getErrorCode.
 */
package com.rallanix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
	public static final int HTTP_METHOD_GET = 1;
	public static final int HTTP_METHOD_POST = 2;

	/**
	 * Both are created inside excute, and the client is shut down at its end, so neither is
	 * reused.
	 */
	private DefaultHttpClient mHttpClient = null;
	private HttpRequestBase mHttpRequest = null;

	private String mUrl;
	private int mMethod;
	/**
	 * String parameters go into the query string for GET or into multipart fields for POST; file
	 * parameters are sent only by POST.
	 */
	private HashMap<String, String> mParms = null;
	private ArrayList<HashMap<Integer, String>> mFileParms = null;
	private byte[] mPostData = null;
	private int mErrorCode;
	private ProcessListener mProcessListener;
	/**
	 * Set by the first excute call, so every later call returns null at once.
	 */
	private Boolean mHasExcute;

	/**
	 * Called once per chunk read: seekPoint is the offset before the chunk, start is always 0, end
	 * is the content length and current is the offset after the chunk.
	 */
	public interface ProcessListener {
		void OnProcess(int seekPoint, int start, int end, int current);
	}

	/**
	 * Separates the multipart parts, so no part's content may contain this string.
	 */
	private static final String BOUNDARY = "---------7d4a6d158c9";

	/**
	 * Keys into each per-file map built by addFileParm.
	 */
	private static final int POST_FILE_NAME = 1;
	private static final int POST_FILE_UPLOAD_PATH = 2;
	private static final int POST_FILE_LOCAL_PATH = 3;

	public HttpRequest(String url) {
		this(url, HTTP_METHOD_GET);
	}

	public HttpRequest(String url, int method) {
		this(url, method, null);
	}

	public HttpRequest(String url, int method, ProcessListener listener) {
		mUrl = url;
		mMethod = method;
		mProcessListener = listener;
		mHasExcute = false;
	}

	/**
	 * Builds the GET URI from mUrl plus the encoded parameters. Returns false when any file
	 * parameter is set or a URI cannot be parsed.
	 */
	private Boolean attachGetParms() {
		Boolean ret = false;
		if (mFileParms != null) {
			// file upload is not supported with get
			ret = false;
		} else if (mParms == null) {// get no parms
			try {
				mHttpRequest.setURI(new URI(mUrl));
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return false;
			}
			ret = true;
		} else {
			StringBuilder url = new StringBuilder(mUrl);
			String key = null;
			String value = null;
			for (Map.Entry<String, String> entry : mParms.entrySet()) {
				key = entry.getKey();
				value = entry.getValue();
				try {
					// For example, a b/c encodes to a+b%2Fc, and the two replacements then give
					// a%20b/c.
					value = URLEncoder.encode(value);
					value = value.replaceAll("%2F", "/");// keep '/' unescaped
					value = value.replaceAll("\\+", "%20");//fix ' ' encoded to '+', should be %20 
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("error when urlencode url");
					return false;
				}
				//consider the http request may have "?" before or not
				if (url.indexOf("?") == -1) {
					url.append("?").append(key).append("=").append(value);
				} else {
					url.append("&").append(key).append("=").append(value);
				}
			}
			try {
				mHttpRequest.setURI(new URI(url.toString()));
				ret = true;
			} catch (URISyntaxException e) {
				ret = false;
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * A raw body set through setPostData wins, and file and string parameters are then not sent at
	 * all. Otherwise the body is multipart/form-data: files first, then string fields, then the
	 * closing boundary.
	 */
	private Boolean attachPostParms() {
		try {
			mHttpRequest.setURI(new URI(mUrl));
		} catch (URISyntaxException e) {
			Log.v("error ocured wen encode the url " + mUrl);
			e.printStackTrace();
			return false;
		}

		mHttpRequest.setHeader("Charset", "UTF-8");
		if (mPostData != null) {
			Log.v("send " + new String(mPostData));
			((HttpPost) mHttpRequest).setEntity(new ByteArrayEntity(mPostData));
			return true;
		} else {
			// The whole body, file contents included, is held in memory before it is set as the
			// entity.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			mHttpRequest.setHeader("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);
			InputStream file_in = null;
			try {
				// upload file
				if (mFileParms != null) {
					byte[] buffer = new byte[10240];
					String file_name = null;
					String file_path = null;
					String file_local_path = null;
					StringBuilder builderPerFile = null;
					int len = 0;
					for (HashMap<Integer, String> fileParm : mFileParms) {
						file_name = fileParm.get(POST_FILE_NAME);
						file_path = fileParm.get(POST_FILE_UPLOAD_PATH);
						file_local_path = fileParm.get(POST_FILE_LOCAL_PATH);

						builderPerFile = new StringBuilder();
						builderPerFile
								.append("Content-Disposition: form-data;name=\"")
								.append(file_name).append("\";").append("filename=\"")
								.append(file_name).append("\"\r\n");
						out.write(("--" + BOUNDARY + "\r\n").getBytes());
						out.write((builderPerFile.toString() + "Content-Type: "
								+ "application/octet-stream" + "\r\n\r\n").getBytes());
						builderPerFile = null;
						// A missing local file throws an IOException; the stream is closed and the
						// whole request fails.
						file_in = new FileInputStream(file_local_path);
						while ((len = file_in.read(buffer)) > 0) {
							out.write(buffer, 0, len);
						}
						file_in.close();
						out.write("\r\n".getBytes());
					}
				}

				// upload a normal parms
				if (mParms != null) {
					StringBuilder formData = new StringBuilder();
					String key = null;
					String value = null;
					for (Map.Entry<String, String> entry : mParms
							.entrySet()) {
						key = entry.getKey();
						value = entry.getValue();
						formData.append("--");
						formData.append(BOUNDARY);
						formData.append("\r\n");
						formData.append("Content-Disposition: form-data; name=\""
								+ key + "\"" + "\r\n\r\n");
						formData.append(value);
						formData.append("\r\n");
					}

					out.write(formData.toString().getBytes());
				}
				out.write(("--" + BOUNDARY + "--\r\n").getBytes());
				out.flush();
				((HttpPost) mHttpRequest).setEntity(new ByteArrayEntity(out
						.toByteArray()));
				out.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				if (file_in != null) {
					try {
						file_in.close();
					} catch (IOException closeError) {
						closeError.printStackTrace();
					}
				}
				return false;
			}
		}
	}

	/**
	 * The pool-wait and connect timeouts are 100 seconds and the socket read timeout is 300
	 * seconds; http on port 80 and https on port 443 are registered.
	 */
	private void generateHttpClient() {
		if (mHttpClient == null) {
			// basic parms
			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
			HttpProtocolParams.setUseExpectContinue(httpParams, true);
			ConnManagerParams.setTimeout(httpParams, 100000L);
			HttpConnectionParams.setConnectionTimeout(httpParams, 100000);
			HttpConnectionParams.setSoTimeout(httpParams, 300000);

			// schemes
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));

			ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(
					httpParams, schemeRegistry);

			mHttpClient = new DefaultHttpClient(connManager, httpParams);
		}
	}

	/**
	 * An unknown method leaves mHttpRequest null; excute returns in its default branch before
	 * using it.
	 */
	private void generateHttpRequest() {
		switch (mMethod) {
		case HTTP_METHOD_GET:
			mHttpRequest = new HttpGet();
			break;
		case HTTP_METHOD_POST:
			mHttpRequest = new HttpPost();
			break;
		default:
			break;
		}
	}

	/**
	 * Each call adds one part, so several files can go in one request.
	 */
	public void addFileParm(String filename, String localPath,
			String upLoadPath) {
		if (mFileParms == null) {
			mFileParms = new ArrayList<HashMap<Integer, String>>();
		}
		HashMap<Integer, String> fileParm = new HashMap<Integer, String>();
		fileParm.put(POST_FILE_NAME, filename);
		fileParm.put(POST_FILE_LOCAL_PATH, localPath);
		fileParm.put(POST_FILE_UPLOAD_PATH, upLoadPath);
		mFileParms.add(fileParm);
	}

	/**
	 * A repeated name replaces the earlier value.
	 */
	public void addStringParm(String name, String value) {
		if (mParms == null) {
			mParms = new HashMap<String, String>();
		}
		mParms.put(name, value);
	}

	/**
	 * Returns the body only for status 200, otherwise null, with the status kept in mErrorCode. A
	 * 300-byte body read in 128-byte chunks gives the listener (0,0,300,128), (128,0,300,256) and
	 * (256,0,300,300).
	 */
	public byte[] excute() {
		byte[] response = null;
		if (mHasExcute == false) {// a request is executed only once
			mHasExcute = true;
		} else {
			return response;
		}
		generateHttpClient();
		generateHttpRequest();
		switch (mMethod) {
		case HTTP_METHOD_GET:
			if (!attachGetParms()) {
				return response;
			}
			break;
		case HTTP_METHOD_POST:
			if (!attachPostParms()) {
				return response;
			}
			break;
		default:
			return response;
		}
		try {
			// fetch and process the response
			HttpResponse httpResponse = null;
			InputStream inputStream = null;
			httpResponse = mHttpClient.execute(mHttpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				// This is -1 when the length is unknown, and it is passed to the listener as end.
				long contentLength = entity.getContentLength();
				inputStream = entity.getContent();
				if (inputStream != null) {
					ByteArrayOutputStream content = new ByteArrayOutputStream();
					int readBytes = 0;
					byte[] buffer = new byte[128];
					long currentPointer = 0;
					while ((readBytes = inputStream.read(buffer)) != -1) {
						content.write(buffer, 0, readBytes);
						currentPointer += readBytes;
						if (mProcessListener != null) {
							mProcessListener.OnProcess((int) (currentPointer - readBytes), 0,
									(int) contentLength, (int) currentPointer);
						}
					}
					response = content.toByteArray();
				} else {
					Log.v("can't get inputstream when send something by htttp");
				}
			} else {
				mErrorCode = httpResponse.getStatusLine().getStatusCode();
				Log.v("HTTP protocol return error status code:"
						+ mErrorCode);
			}

		} catch (Exception e) {
			Log.v("error when http request");
			e.printStackTrace();
		}
		// Reached after success and after any exception in the block above; once shut down, the
		// client cannot send again.
		mHttpClient.getConnectionManager().shutdown();
		return response;
	}

	/**
	 * Null when the request fails or the bytes are not a decodable image.
	 */
	public Bitmap excuteForBitmap() {
		byte[] response = excute();
		return response == null ? null : BitmapFactory.decodeByteArray(
				response, 0, response.length);
	}

	/**
	 * Null when the request fails or the body is not a JSON object.
	 */
	public JSONObject excuteForJson() {
		String result = excuteForString();
		JSONObject json = null;
		if (result != null) {
			try {
				json = new JSONObject(result);
			} catch (JSONException e) {
				Log.v("error when encode json from string:" + result);
			}
		}
		return json;
	}

	/**
	 * The bytes are decoded with the platform default charset.
	 */
	public String excuteForString() {
		final byte[] response = excute();
		String str = null;
		if (response != null) {
			Log.v("return " + new String(response));
			str = new String(response);
		}
		return str;
	}

	/**
	 * Stays zero until a non-200 status is seen.
	 */
	public int getErrorCode() {
		return mErrorCode;
	}

	/**
	 * Encodes with the platform default charset.
	 */
	public void setPostData(String data) {
		setPostData(data.getBytes());
	}

	public void setPostData(byte[] data) {
		mPostData = data;
	}
}
