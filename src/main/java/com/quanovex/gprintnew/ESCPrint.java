/*
 * Turns a JSON description of a receipt into gprinter EscCommand byte vectors. setPrinter reads
 * the "ESC" array, decides whether it holds one job or several, and calls sendReceiptWithResponse
 * once per job. That method walks the job's entries in order, appending formatting, text, column,
 * image, barcode, QR, feed and cut commands to one EscCommand, and returns its bytes. getbitmap
 * loads images from a URL, a local path or a base64 data string (through stringToBitmap), and
 * TSCPrint also uses it. getStrlength gives the column width used to pad two-column lines.
 */
package com.quanovex.gprintnew;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.EscCommand;
import com.gprinter.command.LabelCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class ESCPrint {
	/**
	 * All methods are static, so the private constructor means no instance is ever created.
	 */
	private ESCPrint() {

	}

	/**
	 * Returns one command vector per job. Only the first element decides the shape: an object
	 * there means the whole "ESC" array is one job, and an inner array means each element is its
	 * own job. A missing or empty "ESC" array gives an empty result, and null inner elements are
	 * skipped.
	 */
	public static JSONArray setPrinter(JSONObject data) {
		JSONArray arrayresult = new JSONArray();
		JSONArray array = data.getJSONArray("ESC");

		// Read once from the top-level object and passed to every job, so with nested arrays each
		// job gets its own pulse command.
		final int openbox=data.getIntValue("openbox");

		if (array == null) {
			return arrayresult;
		}

		if (array.size() > 0) {
			if (array.get(0) instanceof JSONObject) {
				arrayresult.add(ESCPrint.sendReceiptWithResponse(data,openbox));
			} else if (array.get(0) instanceof JSONArray) {
				for (int i = 0; i < array.size(); i++) {
					// Each inner array is rewrapped under "ESC" because sendReceiptWithResponse
					// reads only that key.
					JSONObject json = new JSONObject();
					if (array.getJSONArray(i) != null) {
						json.put("ESC", array.getJSONArray(i));

						arrayresult.add(ESCPrint.sendReceiptWithResponse(json,openbox));
					}
				}
			}
		}

		return arrayresult;
	}

	/**
	 * Precondition: data holds a non-null "ESC" array of objects. Justification, print modes and
	 * character size are sent as commands and carry into later entries unless an entry changes
	 * them, while rotation is sent again for every entry. openbox 1 places the pulse before
	 * everything, 2 places it after all entries, and any other value sends none.
	 */
	public static Vector<Byte> sendReceiptWithResponse(JSONObject data,int openbox) {
		JSONArray array = data.getJSONArray("ESC");

		EscCommand esc = new EscCommand();
		esc.addInitializePrinter();
		if (openbox==1){
			esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte)-1, (byte)-1);
		}
		for (int i = 0; i < array.size(); i++) {

			JSONObject json = array.getJSONObject(i);

			String font = json.getString("font");
			String bottom = json.getString("bottom");
			String center = json.getString("center");
			JSONArray left = json.getJSONArray("left");
			String text = json.getString("text");
			JSONArray title = json.getJSONArray("title");
			String image = json.getString("image");
			String imagewidth = json.getString("width");
			String barcode = json.getString("barcode");

			String barcodetype = json.getString("type");
			String height = json.getString("height");
			String position = json.getString("position");

			String qrcode = json.getString("qrcode");
			String size = json.getString("size");

			String cut =json.getString("cut");
			String error = json.getString("errorlevel");

			int reversemode = json.getIntValue("reversemode");
			int rightspacing=json.getIntValue("rightspacing");

			String pageWidth=json.getString("pageWidth");

			String charSet=json.getString("char");
			// An absent "char" falls back to CHINA. Any other value must be an exact CHARACTER_SET
			// constant name, or valueOf throws IllegalArgumentException.
			if (charSet==null){
				charSet="CHINA";
			}
			int rotation=json.getIntValue("rotatin");
			int zoom=json.getIntValue("zoom");

			if(TextUtils.isEmpty(error)){
				error="L";
			}

			// An absent "rotatin" reads as 0, so rotation is switched off unless the key holds a
			// non-zero number.
			if (rotation==0){
				esc.addTurn90ClockWiseRotatin(EscCommand.ENABLE.OFF);
			}else {
				esc.addTurn90ClockWiseRotatin(EscCommand.ENABLE.ON);
			}

			// Runs only when "font" is given. It first resets underline, charset, reverse,
			// spacing, modes and size, then applies the named style, so an entry without "font"
			// inherits the previous entry's style.
			if (!TextUtils.isEmpty(font)) {
				esc.addTurnUnderlineModeOnOrOff(EscCommand.UNDERLINE_MODE.OFF);
				esc.addSelectInternationalCharacterSet(EscCommand.CHARACTER_SET.valueOf(charSet));
				// A positive reversemode turns reverse printing on, and zero or a negative value
				// turns it off.
				if (reversemode>0){
					if (reversemode==0){
						esc.addTurnReverseModeOnOrOff(EscCommand.ENABLE.OFF);
					}else {
						esc.addTurnReverseModeOnOrOff(EscCommand.ENABLE.ON);
					}
				}else {
					//默认关闭取反模式
					esc.addTurnReverseModeOnOrOff(EscCommand.ENABLE.OFF);
				}
				
				// The cast keeps only the low byte, so 200 is sent as -56. Zero or negative values
				// send 0.
				if (rightspacing>0){
					esc.addSetRightSideCharacterSpacing((byte)rightspacing);
				}else{
					esc.addSetRightSideCharacterSpacing((byte)0);
				}

				esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
						EscCommand.ENABLE.OFF);

				esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
				// The recognised styles are "bold", "max" (two extra mode flags plus double width
				// and height), "underline" and "underline|bold". Any other text leaves plain FONTA
				// at normal size.
				if (font.equals("bold")) {
					esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
							EscCommand.ENABLE.OFF);
				}
				if (font.equals("max")) {
					esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON,
							EscCommand.ENABLE.OFF);
					esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2);
				}
				if (font.equals("underline")) {
					esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
							EscCommand.ENABLE.ON);
				}
				if (font.equals("underline|bold")) {
					esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
							EscCommand.ENABLE.ON);
				}
				// Zoom 1 to 7 sends 16 plus zoom as the third byte, so zoom 3 gives 19, and zoom
				// above 7 keeps 16. This raw command follows addSetCharcterSize, so it is the last
				// size command for the entry.
				if (zoom>0){
					byte size1=16;
					switch (zoom){
						case 1:
							size1=17;
							break;
						case 2:
							size1=18;
							break;
						case 3:
							size1=19;
							break;
						case 4:
							size1=20;
							break;
						case 5:
							size1=21;
							break;
						case 6:
							size1=22;
							break;
						case 7:
							size1=23;
							break;
					}
					esc.addUserCommand(new byte[]{0x1d,0x21,size1});
				}
			}

			// Values other than the three names leave the previous justification in place.
			if (!TextUtils.isEmpty(center)) {
				if (center.equals("center")) {
					esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
				} else if (center.equals("left")) {
					esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
				} else if (center.equals("right")) {
					esc.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
				}
			}

			if (!TextUtils.isEmpty(text)) {
				esc.addText(text);
			}

			// Each title string is placed at the matching "left" position, so left needs at least
			// as many integer elements as title, or getInteger and unboxing throw. A zero position
			// sends motion units (43, 0) instead of an absolute position.
			if (title != null && !title.isEmpty() && left != null) {
				for (int j = 0; j < title.size(); j++) {
					int ileft = left.getInteger(j);

					if (ileft == 0) {
						esc.addSetHorAndVerMotionUnits((byte)43, (byte)0);
					} else {
						esc.addSetAbsolutePrintPosition((short)ileft);
					}

					esc.addText(title.getString(j));
				}
			}
			
			// Only the length of pageWidth is used, as a column count. Example: a 32-character
			// pageWidth with "Total" and "12.50" gives 32 - 5 - 5 = 22 spaces, and a negative
			// padding adds none. A two-element title with a non-null left is also printed by the
			// column loop above.
			if (!TextUtils.isEmpty(pageWidth) && (title!=null && title.size()==2)){
				String title_left=title.getString(0);
				String title_right=title.getString(1);
				int padding = pageWidth.length() - ESCPrint.getStrlength(title_left)-ESCPrint.getStrlength(title_right);
				String space = "";
				for (int j = 0; j < padding; j++) {
					space += " ";
				}
				esc.addText(title_left+space+title_right);
			}

			if (!TextUtils.isEmpty(image)) {

				// "width" must hold an integer string here, or Integer.valueOf throws
				// NumberFormatException. The bitmap is recycled once drawImage returns.
				Bitmap bitmap = ESCPrint.getbitmap(image);

				esc.drawImage(bitmap,Integer.valueOf(imagewidth));

				if(bitmap!=null){
					bitmap.recycle();
				}
			}

			if (!TextUtils.isEmpty(barcode)) {

				// "position" must be present, since equals is called on it. Any value other than
				// the three names leaves the HRI setting unchanged.
				if (position.equals("BELOW")) {
					esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);
				}

				if (position.equals("NO_PRINT")) {
					esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.NO_PRINT);
				}

				if (position.equals("ABOVE")) {
					esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.ABOVE);
				}
				
				// Barcode height and module width come from "height" and from the same "width" key
				// used for images, each cut to a byte.
				int h = Integer.valueOf(height);
				int w = Integer.valueOf(imagewidth);

				esc.addSetBarcodeHeight((byte)h);
				esc.addSetBarcodeWidth((byte)w);

				// CODE128 data shorter than 15 characters goes through genCodeB, and longer data
				// through genCode128. An unrecognised type still sends HRI, height and width, but
				// no barcode.
				if (barcodetype.equals("CODE128")) {
					if (barcode.length() < 15) {
						esc.addCODE128(esc.genCodeB(barcode));
					}else {
						esc.addCODE128(esc.genCode128(barcode));
					}
				}

				if (barcodetype.equals("CODE93")) {
					esc.addCODE93(esc.genCodeB(barcode));
				}

				if (barcodetype.equals("CODE39")) {
					esc.addCODE39(esc.genCodeB(barcode));
				}

				if (barcodetype.equals("UPCA")) {
					esc.addUPCA(esc.genCodeB(barcode));
				}

				if (barcodetype.equals("UPCE")) {
					esc.addUPCE(esc.genCodeB(barcode));
				}

				if (barcodetype.equals("EAN13")) {
					esc.addEAN13(esc.genCodeB(barcode));

				}

				if (barcodetype.equals("EAN8")) {
					esc.addEAN8(esc.genCodeB(barcode));

				}

				if (barcodetype.equals("ITF")) {
					esc.addITF(esc.genCodeB(barcode));
				}

				if (barcodetype.equals("CODABAR")) {
					esc.addCODABAR(esc.genCodeB(barcode));
				}

			}

			if (!TextUtils.isEmpty(qrcode)) {
				// Error levels L, M, Q and H map to 0x30 through 0x33. An empty errorlevel was set
				// to L above, and any other letter also stays at 0x30.
				byte level= 0x30;
				if (error.equals("L")) {
					level = 0x30;
				}

				if (error.equals("M")) {
					level = 0x31;
				}
				
				if (error.equals("Q")) {
					level = 0x32;
				}
				
				if (error.equals("H")) {
					level = 0x33;
				}
				esc.addSelectErrorCorrectionLevelForQRCode(level);
				// "size" must be an integer string. The data is stored before the print command is
				// added.
				esc.addSelectSizeOfModuleForQRCode((byte) Integer.valueOf(size).intValue());
				esc.addStoreQRCodeData(qrcode);
				esc.addPrintQRCode();
			}

			// "bottom" gives the number of lines to feed after printing. Without it, a single line
			// feed prints the buffer.
			if (!TextUtils.isEmpty(bottom)) {
				esc.addPrintAndFeedLines((byte) Integer.valueOf(bottom).intValue());
			} else {
				esc.addPrintAndLineFeed();
			}

			// Adds a cut for this entry, parsed to a byte. The final cut after the loop is sent
			// either way.
			if (!TextUtils.isEmpty(cut)) {
				esc.addCutAndFeedPaper((byte) Integer.parseInt(cut));
			}
		}

		if (openbox==2){
			esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte)-1, (byte)-1);
		}

		// Every job ends with this cut, placed after any openbox 2 pulse.
		esc.addCutAndFeedPaper((byte) 0x0a);
		return esc.getCommand();
	}

	/**
	 * Returns null when the image cannot be loaded. Any string containing "http" is fetched over
	 * the network on the calling thread, and IO errors or out-of-memory while decoding are printed
	 * and give null.
	 */
	public static Bitmap getbitmap(String imageurl) {
		Bitmap bitmap = null;
		if (imageurl.indexOf("http") >= 0 || imageurl.indexOf("https") >= 0) {
			try {
				URL url = new URL(imageurl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				try {
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					Bitmap decoded = BitmapFactory.decodeStream(is);
					is.close();
					bitmap = decoded;
				} finally {
					conn.disconnect();
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				// Strings starting with storage or data are read as files, except a "data" string
				// holding "base64" past its first character. indexOf < 1 treats a missing "base64"
				// (-1) as a path. A missing file, or a string matching no branch, returns null.
				if(imageurl.startsWith("/storage") || imageurl.startsWith("storage") || imageurl.startsWith("/data") || (imageurl.startsWith("data") && imageurl.indexOf("base64")<1)){
					File f = new File(imageurl);
					if (!f.exists()) {
						return null;
					}
					FileInputStream fis = new FileInputStream(f);
					bitmap = BitmapFactory.decodeStream(fis);
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (imageurl.indexOf("base64")>0){
					bitmap=ESCPrint.stringToBitmap(imageurl);
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return bitmap;
	}

	/**
	 * Counts display columns. Every character from U+0391 to U+FFE5 counts as two and others as
	 * one, so "Aβ" gives 1 + 2 = 3.
	 */
	public static int getStrlength(String text) {
		int length = text.length();
		int wideCount = 0;
		for (int i = 0; i < length; i++) {
			String ch = text.substring(i, i + 1);
			boolean wide = ch.matches("[\u0391-\uffe5]");

			if (wide) {
				wideCount = wideCount + 1;
			}

		}

		return length + wideCount;

	}
	
	/**
	 * Decodes the text after the first comma as base64, which drops a data URI prefix. A string
	 * without a comma, or with bad data, prints the exception and returns null.
	 */
	public static Bitmap stringToBitmap(String string) {  
		  Bitmap bitmap = null;  
		try {  
			byte[] bitmapArray= Base64.decode(string.split(",")[1], Base64.DEFAULT);  
			bitmap=BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);  
			  
		} catch (Exception e) {  
			e.printStackTrace();  
		}  
		return bitmap;  
	}  
}
