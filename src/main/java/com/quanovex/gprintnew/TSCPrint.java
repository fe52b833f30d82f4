/*
 * Turns a JSON description of labels into gprinter LabelCommand byte vectors, and also forwards a
 * raw label script. setPrinter splits the "TSC" array into jobs as ESCPrint.setPrinter does and
 * calls sendLabel for each. sendLabel walks the entries: an entry with "gap" sets up the page, and
 * others draw text, bars, boxes, barcodes, QR codes and images. It then appends a print count,
 * sound, speed and cash drawer command. writeTSC sends script lines unchanged, except BITMAP
 * lines, whose images are loaded through ESCPrint.getbitmap.
 */
package com.quanovex.gprintnew;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.LabelCommand;
import com.gprinter.command.LabelCommand.BARCODETYPE;
import com.gprinter.command.LabelCommand.DENSITY;
import com.gprinter.command.LabelCommand.DIRECTION;
import com.gprinter.command.LabelCommand.EEC;
import com.gprinter.command.LabelCommand.FONTMUL;
import com.gprinter.command.LabelCommand.FONTTYPE;
import com.gprinter.command.LabelCommand.FOOT;
import com.gprinter.command.LabelCommand.MIRROR;
import com.gprinter.command.LabelCommand.READABEL;
import com.gprinter.command.LabelCommand.RESPONSE_MODE;
import com.gprinter.command.LabelCommand.ROTATION;
import com.gprinter.command.LabelCommand.SPEED;

import java.util.Vector;

public class TSCPrint {

	/**
	 * Returns one command vector per job. An object in first place means one job, an inner array
	 * means each element is a job, and a missing or empty array returns an empty result.
	 */
	public static JSONArray setPrinter(JSONObject data) {
		JSONArray arrayresult = new JSONArray();
		JSONArray array = data.getJSONArray("TSC");
		
		if (array==null){
			return arrayresult;
		}
		
		if (array.size()>0){
			if (array.get(0) instanceof JSONObject){
				arrayresult.add(TSCPrint.sendLabel(data));
			}else if (array.get(0) instanceof JSONArray){
				for (int i=0;i<array.size();i++){
					JSONObject json=new JSONObject();
					if (array.getJSONArray(i)!=null) {
						json.put("TSC", array.getJSONArray(i));
						arrayresult.add(TSCPrint.sendLabel(json));
					}
				}
			}
		}
		
		return arrayresult;
	}

	/**
	 * Every job needs at least one entry, since the trailer reads entry 0. The x, y, width and
	 * height keys are shared by all elements one entry defines, so text and a barcode in the same
	 * entry start at the same point.
	 */
	public static Vector<Byte> sendLabel(JSONObject data) {
		JSONArray array = data.getJSONArray("TSC");
		LabelCommand tsc = new LabelCommand();

		for (int i = 0; i < array.size(); i++) {

			JSONObject json = array.getJSONObject(i);

			Integer gap = json.getInteger("gap");

			// An entry with "gap" sets size, gap, density, offset, direction and reference, then
			// clears the buffer with addCls. Anything drawn by earlier entries of the same job is
			// cleared, so this entry belongs first.
			if (gap != null) {
				int width = json.getIntValue("width");
				int height = json.getIntValue("height");

				tsc.addSize(width, height);
				tsc.addGap(gap);

				int density = json.getIntValue("density");
				if (density > 0) {
					// The constant name is built from the number, so density 8 gives "DNESITY8". A
					// number without a matching constant throws IllegalArgumentException.
					tsc.addDensity(DENSITY.valueOf("DNESITY" + density));
				}

				int offset = json.getIntValue("offset");
				if (offset > 0) {
					tsc.addOffset(offset);

				}
				int direction = json.getIntValue("direction");
				int mirror = json.getIntValue("mirror");

				// An absent direction or mirror reads as 0, giving FORWARD and NORMAL. Any
				// non-zero value selects the other choice.
				tsc.addDirection(direction == 0 ? DIRECTION.FORWARD : DIRECTION.BACKWARD,
						mirror == 0 ? MIRROR.NORMAL : MIRROR.MIRROR);

				tsc.addQueryPrinterStatus(RESPONSE_MODE.ON);

				int x = json.getIntValue("x");
				int y = json.getIntValue("y");

				tsc.addReference(x, y);

				tsc.addCls();
			}

			String text = json.getString("text");

			if (!TextUtils.isEmpty(text)) {

				int rotation = json.getIntValue("rotation");

				ROTATION rota = TSCPrint.toRotation(rotation);

				int xscal = json.getIntValue("xscal");
				int yscal = json.getIntValue("yscal");

				FONTMUL xs = TSCPrint.toFontMul(xscal);
				FONTMUL ys = TSCPrint.toFontMul(yscal);

				int x = json.getIntValue("x");
				int y = json.getIntValue("y");

				// The font is always SIMPLIFIED_24_CHINESE. xscal and yscal from 2 to 10 scale it,
				// and anything else prints at 1x.
				tsc.addText(x, y, FONTTYPE.SIMPLIFIED_24_CHINESE, rota, xs, ys, text);

			}

			JSONObject addBar = json.getJSONObject("addBar");

			if (addBar != null) {
				int x = addBar.getIntValue("x");
				int y = addBar.getIntValue("y");
				int width = addBar.getIntValue("width");
				int height = addBar.getIntValue("height");
				tsc.addBar(x, y, width, height);
			}

			JSONObject addBox = json.getJSONObject("addBox");

			if (addBox != null) {
				int x = addBox.getIntValue("x");
				int y = addBox.getIntValue("y");
				int xend = addBox.getIntValue("xend");
				int yend = addBox.getIntValue("yend");
				int thickness = addBox.getIntValue("thickness");
				tsc.addBox(x, y, xend, yend, thickness);
			}

			String barcode = json.getString("barcode");

			if (!TextUtils.isEmpty(barcode)) {
				// "type" must be present, since equals is called on it. Unknown names fall back to
				// CODE128.
				String type = json.getString("type");
				BARCODETYPE codetype = BARCODETYPE.CODE128;

				if (type.equals("CODE93")) {
					codetype = BARCODETYPE.CODE93;
				}

				if (type.equals("CODE39")) {
					codetype = BARCODETYPE.CODE39;
				}

				if (type.equals("UPCA")) {
					codetype = BARCODETYPE.UPCA;
				}

				if (type.equals("UPCE")) {
					codetype = BARCODETYPE.UPCE;
				}

				if (type.equals("EAN13")) {
					codetype = BARCODETYPE.EAN13;

				}

				if (type.equals("EAN8")) {
					codetype = BARCODETYPE.EAN8;

				}

				if (type.equals("ITF")) {
					codetype = BARCODETYPE.ITF25;
				}

				if (type.equals("CODABAR")) {
					codetype = BARCODETYPE.CODABAR;
				}

				// The Boolean is unboxed, so an entry with a barcode but no "readable" key throws
				// NullPointerException.
				boolean isReadable=json.getBoolean("readable");
				
				READABEL readable = READABEL.EANBEL;
				
			
				if (!isReadable) {
					readable=READABEL.DISABLE;
				}
				
				int bx = json.getIntValue("x");
				int by = json.getIntValue("y");
				int bheight = json.getIntValue("height");
				// Width defaults to 2 when absent or zero, and the argument before it in the call
				// is always 2.
				int width = json.getIntValue("width");
				if (width==0){
					width=2;
				}
				tsc.add1DBarcode(bx, by, codetype, bheight, readable, toRotation(json.getIntValue("rotation")), 2, width, barcode);
			}

			String qrcode = json.getString("qrcode");

			if (!TextUtils.isEmpty(qrcode)) {

				EEC eec = EEC.LEVEL_L;
				String level = json.getString("eec");

				// The level is case-insensitive. An unknown letter or a missing key keeps LEVEL_L.
				if (!TextUtils.isEmpty(level)) {
					level = level.toUpperCase();
					switch (level) {
					case "L":
						eec = EEC.LEVEL_L;

						break;
					case "M":
						eec = EEC.LEVEL_M;
						break;
					case "Q":
						eec = EEC.LEVEL_Q;
						break;
					case "H":
						eec = EEC.LEVEL_H;
						break;
					}
				}

				int qrx = json.getIntValue("x");
				int qry = json.getIntValue("y");

				// Here "width" is the QR cell size.
				int cell = json.getIntValue("width");

				int rotation = json.getIntValue("rotation");

				ROTATION rota = TSCPrint.toRotation(rotation);

				tsc.addQRCode(qrx, qry, eec, cell, rota, qrcode);
			}

			String image = json.getString("image");

			if (!TextUtils.isEmpty(image)) {

				Bitmap bitmap = ESCPrint.getbitmap(image);
				
				// The extension is the lower-cased text after the last dot. jpg or jpeg uses
				// drawJPGImage, and everything else, including strings without a dot, uses
				// drawImage.
				String imageextension = image.substring(image.lastIndexOf(".")+1).toLowerCase();

				int ix = json.getIntValue("x");
				int iy = json.getIntValue("y");

				int width = json.getIntValue("width");

				if (imageextension.equals("jpg") || imageextension.equals("jpeg")) {
					tsc.drawJPGImage(ix, iy, width, bitmap);
				}else {
					tsc.drawImage(ix, iy, width, bitmap);
				}
				
				if(bitmap!=null) {
					bitmap.recycle();
				}
			}
		}

		// The copy count comes only from the first entry. "page" is read only when that entry has
		// "gap", otherwise, or when "page" is absent, one copy is printed.
		JSONObject json = array.getJSONObject(0);
		Integer gap = json.getInteger("gap");
		if (gap != null && json.getInteger("page") != null) {
			tsc.addPrint(json.getInteger("page"), 1);
		} else {
			tsc.addPrint(1, 1);
		}
		
		// Sound, speed 4 and the cash drawer command are added to every label job, whatever the
		// input.
		tsc.addSound(2, 100);
		
		tsc.addSpeed(SPEED.SPEED4);
		
		tsc.addCashdrwer(FOOT.F5, 255, 255);
		
		return tsc.getCommand();
	}

	/**
	 * 90, 180 and 270 map to their rotations. Every other value, such as 45 or an absent key read
	 * as 0, maps to ROTATION_0.
	 */
	private static ROTATION toRotation(Integer i) {
		if (i == 90) {
			return ROTATION.ROTATION_90;
		} else if (i == 180) {
			return ROTATION.ROTATION_180;
		} else if (i == 270) {
			return ROTATION.ROTATION_270;
		}
		return ROTATION.ROTATION_0;
	}

	/**
	 * 2 to 10 map to the matching multiplier. 0, 1 and anything above 10 give MUL_1.
	 */
	private static FONTMUL toFontMul(Integer i) {
		if (i == 2) {
			return FONTMUL.MUL_2;
		} else if (i == 3) {
			return FONTMUL.MUL_3;
		} else if (i == 4) {
			return FONTMUL.MUL_4;
		} else if (i == 5) {
			return FONTMUL.MUL_5;

		} else if (i == 6) {
			return FONTMUL.MUL_6;
		} else if (i == 7) {
			return FONTMUL.MUL_7;
		} else if (i == 8) {
			return FONTMUL.MUL_8;
		} else if (i == 9) {
			return FONTMUL.MUL_9;

		} else if (i == 10) {
			return FONTMUL.MUL_10;
		}

		else {
			return FONTMUL.MUL_1;
		}
	}

	/**
	 * Lines are split on \n and handled in order. A line containing BITMAP anywhere is read as
	 * comma fields with BITMAP and spaces removed, so "BITMAP 10,20,300,/storage/logo.png" gives x
	 * 10, y 20, width 300 and that path. Fields after the fourth are ignored, and a non-numeric x,
	 * y or width throws NumberFormatException.
	 */
	public static Vector<Byte> writeTSC(String script) {
		String[] lines = script.split("\n");
		LabelCommand tsc = new LabelCommand();
		for (int i = 0; i < lines.length; i++) {

			if (lines[i].indexOf("BITMAP") > -1) {

				int x = 0;
				int y = 0;
				int width = 0;
				String imgpath = "";
				String[] fields = lines[i].split(",");
				for (int j = 0; j < fields.length; j++) {
					String field = fields[j].replace("BITMAP", "").replace(" ", "").trim();

					if (j == 0) {
						x = Integer.parseInt(field);
					} else if (j == 1) {
						y = Integer.parseInt(field);
					} else if (j == 2) {
						width = Integer.parseInt(field);
					} else if (j == 3) {
						imgpath = field;

					}
				}

				if (!TextUtils.isEmpty(imgpath)) {
					Bitmap bitmap = ESCPrint.getbitmap(imgpath);
					String imageextension = imgpath.substring(imgpath.lastIndexOf(".")+1).toLowerCase();
					// A path that loads no bitmap drops the line without sending anything.
					if (bitmap != null) {
						if (imageextension.equals("jpg") || imageextension.equals("jpeg")) {
							tsc.drawJPGImage(x, y, width, bitmap);
						}else {
							tsc.drawImage(x, y, width, bitmap);
						}
						
						bitmap.recycle();
					}
				}
			} else {
				// Other lines are sent as raw commands with " \r\n" appended, so script lines need
				// no terminator.
				tsc.addUserCommand(lines[i] + " \r\n");
			}
		}
		return tsc.getCommand();

	}
}
