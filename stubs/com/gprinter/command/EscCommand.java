/*
 * Stand-in for the printer SDK's ESC/POS command builder, which no registry serves. Written from
 * ESCPrint's calls and the ESC/POS command set, it appends the real command bytes. Leave stubs/
 * out where the real SDK is on the class path.
 */
package com.gprinter.command;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {

	/** The encoding of the CHINA character set, which ESCPrint selects by default. */
	static final Charset GB18030 = Charset.forName("GB18030");

	public enum ENABLE { OFF, ON }

	public enum UNDERLINE_MODE { OFF }

	public enum FONT { FONTA }

	public enum WIDTH_ZOOM { MUL_1, MUL_2 }

	public enum HEIGHT_ZOOM { MUL_1, MUL_2 }

	public enum JUSTIFICATION { LEFT, CENTER, RIGHT }

	public enum HRI_POSITION { NO_PRINT, ABOVE, BELOW }

	/** The ESC R sets, each constant's ordinal being its n. */
	public enum CHARACTER_SET {
		USA, FRANCE, GERMANY, UK, DENMARK_I, SWEDEN, ITALY, SPAIN_I, JAPAN, NORWAY, DENMARK_II,
		SPAIN_II, LATIN_AMERICA, KOREA, SLOVENIA, CHINA
	}

	private final Vector<Byte> command = new Vector<>();

	private void add(int... bytes) {
		for (int b : bytes) {
			command.add((byte) b);
		}
	}

	private void add(byte[] bytes) {
		for (byte b : bytes) {
			command.add(b);
		}
	}

	public Vector<Byte> getCommand() {
		return command;
	}

	public void addInitializePrinter() {
		add(0x1b, 0x40);
	}

	public void addPrintAndLineFeed() {
		add(0x0a);
	}

	public void addPrintAndFeedLines(byte n) {
		add(0x1b, 0x64, n);
	}

	public void addCutAndFeedPaper(byte n) {
		add(0x1d, 0x56, 0x42, n);
	}

	public void addGeneratePlus(LabelCommand.FOOT foot, byte t1, byte t2) {
		add(0x1b, 0x70, foot.ordinal(), t1, t2);
	}

	public void addTurn90ClockWiseRotatin(ENABLE enable) {
		add(0x1b, 0x56, enable.ordinal());
	}

	public void addTurnUnderlineModeOnOrOff(UNDERLINE_MODE mode) {
		add(0x1b, 0x2d, mode.ordinal());
	}

	public void addTurnReverseModeOnOrOff(ENABLE enable) {
		add(0x1d, 0x42, enable.ordinal());
	}

	public void addSetRightSideCharacterSpacing(byte n) {
		add(0x1b, 0x20, n);
	}

	public void addSelectJustification(JUSTIFICATION justification) {
		add(0x1b, 0x61, justification.ordinal());
	}

	public void addSelectInternationalCharacterSet(CHARACTER_SET set) {
		add(0x1b, 0x52, set.ordinal());
	}

	public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth,
			ENABLE underline) {
		add(0x1b, 0x21, font.ordinal() | emphasized.ordinal() << 3 | doubleHeight.ordinal() << 4
				| doubleWidth.ordinal() << 5 | underline.ordinal() << 7);
	}

	public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
		add(0x1d, 0x21, width.ordinal() << 4 | height.ordinal());
	}

	public void addUserCommand(byte[] bytes) {
		add(bytes);
	}

	public void addText(String text) {
		add(text.getBytes(GB18030));
	}

	public void addSetHorAndVerMotionUnits(byte x, byte y) {
		add(0x1d, 0x50, x, y);
	}

	public void addSetAbsolutePrintPosition(short n) {
		add(0x1b, 0x24, n & 0xff, n >> 8 & 0xff);
	}

	/** GS v 0: the bitmap scaled to width dots, rounded up to whole bytes; nothing for null. */
	public void drawImage(Bitmap bitmap, int width) {
		if (bitmap == null) {
			return;
		}
		byte[] rows = raster(bitmap, width, true);
		int bytesPerRow = (width + 7) / 8;
		int height = rows.length / bytesPerRow;
		add(0x1d, 0x76, 0x30, 0x00, bytesPerRow & 0xff, bytesPerRow >> 8, height & 0xff, height >> 8);
		add(rows);
	}

	/**
	 * Scales the bitmap to width dots rounded up to whole bytes, height in proportion, and packs
	 * it into rows, most significant bit leftmost, 1 where a pixel is dark (and, with alpha,
	 * opaque).
	 */
	static byte[] raster(Bitmap bitmap, int width, boolean alpha) {
		int bytesPerRow = (width + 7) / 8;
		int w = bytesPerRow * 8;
		int h = Math.max(1, bitmap.getHeight() * w / bitmap.getWidth());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
		int[] pixels = new int[w * h];
		scaled.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] rows = new byte[bytesPerRow * h];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int grey = ((p >> 16 & 0xff) * 299 + (p >> 8 & 0xff) * 587 + (p & 0xff) * 114) / 1000;
			if (grey < 128 && (!alpha || (p >>> 24) >= 128)) {
				rows[i / 8] |= 0x80 >> (i % 8);
			}
		}
		return rows;
	}

	public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
		add(0x1d, 0x48, position.ordinal());
	}

	public void addSetBarcodeHeight(byte height) {
		add(0x1d, 0x68, height);
	}

	public void addSetBarcodeWidth(byte width) {
		add(0x1d, 0x77, width);
	}

	/** CODE128 code set B. */
	public String genCodeB(String content) {
		return "{B" + content;
	}

	/** All-digit data packed two digits a byte in code set C, an odd last digit in set B. */
	public String genCode128(String content) {
		if (!content.matches("[0-9]+")) {
			return genCodeB(content);
		}
		StringBuilder code = new StringBuilder("{C");
		int i = 0;
		for (; i + 1 < content.length(); i += 2) {
			code.append((char) Integer.parseInt(content.substring(i, i + 2)));
		}
		if (i < content.length()) {
			code.append("{B").append(content.charAt(i));
		}
		return code.toString();
	}

	private void addBarcode(int m, String content) {
		byte[] data = content.getBytes(GB18030);
		add(0x1d, 0x6b, m, data.length);
		add(data);
	}

	/** Only CODE128 has code sets, so the other types drop genCodeB's prefix. */
	private void addPlainBarcode(int m, String content) {
		addBarcode(m, content.startsWith("{B") ? content.substring(2) : content);
	}

	public void addCODE128(String content) {
		addBarcode(73, content);
	}

	public void addCODE93(String content) {
		addPlainBarcode(72, content);
	}

	public void addCODE39(String content) {
		addPlainBarcode(69, content);
	}

	public void addUPCA(String content) {
		addPlainBarcode(65, content);
	}

	public void addUPCE(String content) {
		addPlainBarcode(66, content);
	}

	public void addEAN13(String content) {
		addPlainBarcode(67, content);
	}

	public void addEAN8(String content) {
		addPlainBarcode(68, content);
	}

	public void addITF(String content) {
		addPlainBarcode(70, content);
	}

	public void addCODABAR(String content) {
		addPlainBarcode(71, content);
	}

	public void addSelectErrorCorrectionLevelForQRCode(byte n) {
		add(0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, n);
	}

	public void addSelectSizeOfModuleForQRCode(byte n) {
		add(0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, n);
	}

	public void addStoreQRCodeData(String content) {
		byte[] data = content.getBytes(GB18030);
		int p = data.length + 3;
		add(0x1d, 0x28, 0x6b, p & 0xff, p >> 8, 0x31, 0x50, 0x30);
		add(data);
	}

	public void addPrintQRCode() {
		add(0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30);
	}
}
