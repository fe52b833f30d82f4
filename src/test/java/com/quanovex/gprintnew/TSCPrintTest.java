package com.quanovex.gprintnew;

import static com.quanovex.gprintnew.ESCPrintTest.PNG;
import static com.quanovex.gprintnew.ESCPrintTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSCPrintTest {

	private static String label(String job) {
		return text(TSCPrint.setPrinter(JSON.parseObject(job)).get(0));
	}

	@Test
	public void labelJob() {
		String tsc = label("{\"TSC\":["
				+ "{\"gap\":2,\"width\":40,\"height\":30,\"density\":8,\"direction\":1,\"page\":2},"
				+ "{\"text\":\"Hi\",\"x\":10,\"y\":20,\"rotation\":90,\"xscal\":2,\"yscal\":3},"
				+ "{\"addBar\":{\"x\":1,\"y\":2,\"width\":3,\"height\":4}},"
				+ "{\"addBox\":{\"x\":1,\"y\":2,\"xend\":30,\"yend\":40,\"thickness\":2}},"
				+ "{\"barcode\":\"12345\",\"type\":\"CODE39\",\"readable\":true,\"height\":50,\"x\":5,\"y\":6},"
				+ "{\"qrcode\":\"hi\",\"eec\":\"m\",\"width\":4,\"x\":7,\"y\":8},"
				+ "{\"image\":\"" + PNG + "\",\"x\":0,\"y\":0,\"width\":16}]}");

		assertEquals("SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDENSITY 8\r\nDIRECTION 1,0\r\n"
				+ "SET RESPONSE ON\r\nREFERENCE 0,0\r\nCLS\r\n"
				+ "TEXT 10,20,\"TSS24.BF2\",90,2,3,\"Hi\"\r\n"
				+ "BAR 1,2,3,4\r\nBOX 1,2,30,40,2\r\n"
				+ "BARCODE 5,6,\"39\",50,1,0,2,2,\"12345\"\r\n"
				+ "QRCODE 7,8,M,4,A,0,\"hi\"\r\n"
				+ "BITMAP 0,0,2,2,0,\u0000\u00ff\u0000\u00ff\r\n"
				+ "PRINT 2,1\r\nSOUND 2,100\r\nSPEED 4\r\nCASHDRAWER 1,255,255\r\n", tsc);
	}

	@Test
	public void rawScript() throws Exception {
		String path = ESCPrintTest.pngFile().getPath();
		String tsc = text(TSCPrint.writeTSC("CLS\nBITMAP 10, 20, 16, " + path + "\nPRINT 1"));

		assertEquals("CLS \r\nBITMAP 10,20,2,2,0,\u0000\u00ff\u0000\u00ff\r\nPRINT 1 \r\n", tsc);
	}

	@Test
	public void labelRules() {
		assertTrue(label("{\"TSC\":[{\"text\":\"a\"}]}").contains("PRINT 1,1\r\n"));
		assertTrue(label("{\"TSC\":[{\"gap\":2}]}").contains("PRINT 1,1\r\n"));
		assertThrows(IllegalArgumentException.class,
				() -> label("{\"TSC\":[{\"gap\":2,\"density\":16,\"page\":1}]}"));
		assertTrue(label("{\"TSC\":[{\"text\":\"a\",\"rotation\":45,\"xscal\":11,\"yscal\":-1}]}")
				.startsWith("TEXT 0,0,\"TSS24.BF2\",0,1,1,\"a\"\r\n"));
		assertEquals(0, TSCPrint.writeTSC("BITMAP 0,0,8,/data/missing.png").size());
	}
}
