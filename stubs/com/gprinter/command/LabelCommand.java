/*
 * Stand-in for the printer SDK's TSPL label command builder, which no registry serves. Written from
 * TSCPrint's and ESCPrint's calls and the TSPL command set, it appends real TSPL commands, one line
 * each. Leave stubs/ out where the real SDK is on the class path.
 */
package com.gprinter.command;

import android.graphics.Bitmap;

import java.util.Vector;

public class LabelCommand {

	/** The drawer pin: F2 is 0, F5 is 1. */
	public enum FOOT { F2, F5 }

	/** The constant names keep the spelling that TSCPrint builds; each ordinal is its level. */
	public enum DENSITY {
		DNESITY0, DNESITY1, DNESITY2, DNESITY3, DNESITY4, DNESITY5, DNESITY6, DNESITY7, DNESITY8,
		DNESITY9, DNESITY10, DNESITY11, DNESITY12, DNESITY13, DNESITY14, DNESITY15
	}

	public enum DIRECTION { FORWARD, BACKWARD }

	public enum MIRROR { NORMAL, MIRROR }

	public enum RESPONSE_MODE { ON }

	public enum FONTTYPE {
		SIMPLIFIED_24_CHINESE("TSS24.BF2");

		private final String name;

		FONTTYPE(String name) {
			this.name = name;
		}
	}

	/** Each ordinal times 90 is the angle. */
	public enum ROTATION { ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270 }

	/** Each ordinal plus 1 is the factor. */
	public enum FONTMUL { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8, MUL_9, MUL_10 }

	public enum BARCODETYPE {
		CODE128("128"), CODE93("93"), CODE39("39"), UPCA("UPCA"), UPCE("UPCE"), EAN13("EAN13"),
		EAN8("EAN8"), ITF25("25"), CODABAR("CODA");

		private final String name;

		BARCODETYPE(String name) {
			this.name = name;
		}
	}

	public enum READABEL { DISABLE, EANBEL }

	public enum EEC { LEVEL_L, LEVEL_M, LEVEL_Q, LEVEL_H }

	public enum SPEED { SPEED4 }

	private final Vector<Byte> command = new Vector<>();

	public Vector<Byte> getCommand() {
		return command;
	}

	private void add(byte[] bytes) {
		for (byte b : bytes) {
			command.add(b);
		}
	}

	public void addUserCommand(String text) {
		add(text.getBytes(EscCommand.GB18030));
	}

	private void addLine(String line) {
		addUserCommand(line + "\r\n");
	}

	public void addSize(int width, int height) {
		addLine("SIZE " + width + " mm," + height + " mm");
	}

	public void addGap(int gap) {
		addLine("GAP " + gap + " mm,0 mm");
	}

	public void addDensity(DENSITY density) {
		addLine("DENSITY " + density.ordinal());
	}

	public void addOffset(int offset) {
		addLine("OFFSET " + offset + " mm");
	}

	public void addDirection(DIRECTION direction, MIRROR mirror) {
		addLine("DIRECTION " + direction.ordinal() + "," + mirror.ordinal());
	}

	public void addQueryPrinterStatus(RESPONSE_MODE mode) {
		addLine("SET RESPONSE " + mode);
	}

	public void addReference(int x, int y) {
		addLine("REFERENCE " + x + "," + y);
	}

	public void addCls() {
		addLine("CLS");
	}

	public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xscal, FONTMUL yscal, String text) {
		addLine("TEXT " + x + "," + y + ",\"" + font.name + "\"," + rotation.ordinal() * 90 + ","
				+ (xscal.ordinal() + 1) + "," + (yscal.ordinal() + 1) + ",\"" + text + "\"");
	}

	public void addBar(int x, int y, int width, int height) {
		addLine("BAR " + x + "," + y + "," + width + "," + height);
	}

	public void addBox(int x, int y, int xend, int yend, int thickness) {
		addLine("BOX " + x + "," + y + "," + xend + "," + yend + "," + thickness);
	}

	public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation,
			int narrow, int wide, String content) {
		addLine("BARCODE " + x + "," + y + ",\"" + type.name + "\"," + height + "," + readable.ordinal() + ","
				+ rotation.ordinal() * 90 + "," + narrow + "," + wide + ",\"" + content + "\"");
	}

	public void addQRCode(int x, int y, EEC level, int cell, ROTATION rotation, String content) {
		addLine("QRCODE " + x + "," + y + "," + level.name().charAt(6) + "," + cell + ",A,"
				+ rotation.ordinal() * 90 + ",\"" + content + "\"");
	}

	private void addBitmap(int x, int y, int width, Bitmap bitmap, boolean alpha) {
		if (bitmap == null) {
			return;
		}
		byte[] rows = EscCommand.raster(bitmap, width, alpha);
		int bytesPerRow = (width + 7) / 8;
		addUserCommand("BITMAP " + x + "," + y + "," + bytesPerRow + "," + rows.length / bytesPerRow + ",0,");
		// TSPL prints where a bit is 0.
		for (int i = 0; i < rows.length; i++) {
			rows[i] = (byte) ~rows[i];
		}
		add(rows);
		addUserCommand("\r\n");
	}

	/** Transparent pixels count as white. */
	public void drawImage(int x, int y, int width, Bitmap bitmap) {
		addBitmap(x, y, width, bitmap, true);
	}

	/** A JPEG has no alpha, so only its colour is read. */
	public void drawJPGImage(int x, int y, int width, Bitmap bitmap) {
		addBitmap(x, y, width, bitmap, false);
	}

	public void addPrint(int m, int n) {
		addLine("PRINT " + m + "," + n);
	}

	public void addSound(int level, int interval) {
		addLine("SOUND " + level + "," + interval);
	}

	public void addSpeed(SPEED speed) {
		addLine("SPEED " + speed.name().substring(5));
	}

	public void addCashdrwer(FOOT foot, int t1, int t2) {
		addLine("CASHDRAWER " + foot.ordinal() + "," + t1 + "," + t2);
	}
}
