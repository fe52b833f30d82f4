package com.quanovex.gprintnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ESCPrintTest {

	/** A 16x2 greyscale PNG, its left eight columns black and its right eight white. */
	static final String PNG = "data:image/png;base64,"
			+ "iVBORw0KGgoAAAANSUhEUgAAABAAAAACCAAAAAB0hgMtAAAAEUlEQVR42mNggIL/UMCALgAAz1IP8btqvyMAAAAASUVORK5CYII=";

	/** Each command byte as one char, so that byte runs read as strings. */
	static String text(Object command) {
		StringBuilder text = new StringBuilder();
		for (Byte b : (Vector<Byte>) command) {
			text.append((char) (b & 0xff));
		}
		return text.toString();
	}

	/** Writes the PNG to a relative path starting "data", which getbitmap reads as a file. */
	static File pngFile() throws Exception {
		File file = new File("data-" + System.nanoTime() + ".png");
		Files.write(file.toPath(), Base64.decode(PNG.split(",")[1], Base64.DEFAULT));
		file.deleteOnExit();
		return file;
	}

	private static JSONArray print(String job) {
		return ESCPrint.setPrinter(JSON.parseObject(job));
	}

	@Test
	public void receiptJob() {
		JSONArray result = print("{\"openbox\":1,\"ESC\":["
				+ "{\"text\":\"Hello\",\"font\":\"bold\"},"
				+ "{\"text\":\"BIG\",\"font\":\"max\"},"
				+ "{\"text\":\"Centre\",\"center\":\"center\"},"
				+ "{\"title\":[\"Total\",\"12.50\"],\"pageWidth\":\"12345678901234567890\"},"
				+ "{\"barcode\":\"123456\",\"type\":\"CODE128\",\"height\":\"60\",\"width\":\"2\",\"position\":\"BELOW\"},"
				+ "{\"qrcode\":\"hi\",\"size\":\"6\",\"errorlevel\":\"M\"},"
				+ "{\"image\":\"" + PNG + "\",\"width\":\"16\"},"
				+ "{\"bottom\":\"3\",\"cut\":\"1\"}]}");

		assertEquals(1, result.size());
		String esc = text(result.get(0));
		assertTrue(esc.startsWith("\u001b@\u001bp\u0000\u00ff\u00ff"));
		assertTrue(esc.contains("\u001bV\u0000\u001b-\u0000\u001bR\u000f\u001dB\u0000\u001b \u0000"
				+ "\u001b!\u0000\u001d!\u0000\u001b!\u0008Hello\n"));
		assertTrue(esc.contains("\u001b!\u0030\u001d!\u0011BIG\n"));
		assertTrue(esc.contains("\u001ba\u0001Centre\n"));
		assertTrue(esc.contains("Total          12.50\n"));
		assertTrue(esc.contains("\u001dH\u0002\u001dh\u003c\u001dw\u0002\u001dkI\u0008{B123456\n"));
		assertTrue(esc.contains("\u001d(k\u0003\u0000\u0031E\u0031\u001d(k\u0003\u00001C\u0006"
				+ "\u001d(k\u0005\u00001P0hi\u001d(k\u0003\u00001Q0\n"));
		assertTrue(esc.contains("\u001dv0\u0000\u0002\u0000\u0002\u0000\u00ff\u0000\u00ff\u0000\n"));
		assertTrue(esc.endsWith("\u001bd\u0003\u001dVB\u0001\u001dVB\n"));
	}

	@Test
	public void receiptRules() {
		// A list of lists gives one vector a list, skipping entries that are not lists.
		assertEquals(2, print("{\"ESC\":[[{\"text\":\"a\"}],5,[{\"text\":\"b\"}]]}").size());
		assertEquals(0, print("{}").size());

		// openbox 2 pulses the drawer after the content.
		String after = text(print("{\"openbox\":2,\"ESC\":[{\"text\":\"a\"}]}").get(0));
		assertTrue(after.endsWith("a\n\u001bp\u0000\u00ff\u00ff\u001dVB\n"));
		assertTrue(after.indexOf("\u001bp") == after.lastIndexOf("\u001bp"));

		// A CODE128 payload of 15 or more characters is packed in code set C.
		String long128 = text(print("{\"ESC\":[{\"barcode\":\"123456789012345\",\"type\":\"CODE128\","
				+ "\"height\":\"60\",\"width\":\"2\",\"position\":\"BELOW\"}]}").get(0));
		assertTrue(long128.contains("\u001dkI\f{C\f\"8NZ\f\"{B5"));

		assertThrows(IllegalArgumentException.class,
				() -> print("{\"ESC\":[{\"text\":\"a\",\"font\":\"bold\",\"char\":\"MARS\"}]}"));
	}

	@Test
	public void imageLoading() throws Exception {
		Bitmap fromBase64 = ESCPrint.getbitmap(PNG);
		assertEquals(16, fromBase64.getWidth());
		assertEquals(2, fromBase64.getHeight());

		assertEquals(16, ESCPrint.getbitmap(pngFile().getPath()).getWidth());
		assertNull(ESCPrint.getbitmap("/data/missing-" + System.nanoTime() + ".png"));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] png = Base64.decode(PNG.split(",")[1], Base64.DEFAULT);
		server.createContext("/logo.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(png);
			}
		});
		server.start();
		try {
			Bitmap fromUrl = ESCPrint.getbitmap("http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png");
			assertEquals(2, fromUrl.getHeight());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void printWidth() {
		assertEquals(3, ESCPrint.getStrlength("Tea"));
		assertEquals(5, ESCPrint.getStrlength("中文A"));
	}
}
