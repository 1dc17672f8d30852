package com.rallanix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
	}

	@After
	public void tearDown() {
		server.server.stop(0);
	}

	private HttpRequest request(String path, int status, String answer, int method) {
		server.answer(path, status, answer.getBytes());
		return new HttpRequest(server.url(path), method);
	}

	@Test
	public void getSendsEncodedParametersAndReadsStringOrJson() throws Exception {
		HttpRequest req = request("/get", 200, "{\"ok\":\"yes\"}", HttpRequest.HTTP_METHOD_GET);
		req.addStringParm("path", "a/b c");
		assertEquals("{\"ok\":\"yes\"}", req.excuteForString());
		assertEquals("/get?path=a/b%20c", server.requests.get(0));

		JSONObject json = new HttpRequest(server.url("/get")).excuteForJson();
		assertEquals("yes", json.getString("ok"));
	}

	@Test
	public void postSendsMultipartFieldsAndFiles() throws Exception {
		File upload = File.createTempFile("upload", ".bin");
		Files.write(upload.toPath(), new byte[] { 1, 2, 3, 'x' });
		HttpRequest req = request("/post", 200, "ok", HttpRequest.HTTP_METHOD_POST);
		req.addStringParm("name", "value");
		req.addFileParm("photo.jpg", upload.getPath(), "/uploads");
		assertEquals("ok", req.excuteForString());

		String body = new String(server.lastBody, "ISO-8859-1");
		assertTrue(server.lastContentType.startsWith("multipart/form-data; boundary=---------7d4a6d158c9"));
		assertTrue(body.contains("name=\"name\"\r\n\r\nvalue\r\n"));
		assertTrue(body.contains("filename=\"photo.jpg\"\r\nContent-Type: application/octet-stream\r\n\r\n"
				+ "\1\2\3x\r\n"));
	}

	@Test
	public void postSendsRawData() {
		HttpRequest req = request("/raw", 200, "ok", HttpRequest.HTTP_METHOD_POST);
		req.setPostData("raw body");
		req.excute();
		assertArrayEquals("raw body".getBytes(), server.lastBody);
	}

	@Test
	public void failuresGiveNull() {
		HttpRequest missing = request("/missing", 404, "", HttpRequest.HTTP_METHOD_GET);
		assertNull(missing.excute());
		assertEquals(404, missing.getErrorCode());
		assertEquals("HTTP protocol return error status code:404", ShadowLog.getLogsForTag("zyj").get(0).msg);

		HttpRequest once = request("/once", 200, "not json", HttpRequest.HTTP_METHOD_GET);
		assertNull(once.excuteForJson());
		assertNull(once.excute());
		assertEquals(2, server.requests.size());
	}

	@Test
	public void bitmapIsDecoded() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		server.answer("/image.png", 200, png.toByteArray());

		Bitmap bitmap = new HttpRequest(server.url("/image.png")).excuteForBitmap();
		assertEquals(3, bitmap.getWidth());
		assertEquals(2, bitmap.getHeight());
	}

	@Test
	public void listenerSeesEachReadUpToTheContentLength() {
		server.answer("/big", 200, new byte[1000]);
		List<int[]> calls = new ArrayList<int[]>();
		new HttpRequest(server.url("/big"), HttpRequest.HTTP_METHOD_GET,
				(seekPoint, start, end, current) -> calls.add(new int[] { seekPoint, start, end, current }))
				.excute();

		int read = 0;
		for (int[] call : calls) {
			assertArrayEquals(new int[] { read, 0, 1000 }, new int[] { call[0], call[1], call[2] });
			read = call[3];
		}
		assertEquals(1000, read);
	}
}
