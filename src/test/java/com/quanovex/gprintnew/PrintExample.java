package com.quanovex.gprintnew;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Example: turns a print job file into the bytes that a printer takes. A JSON job goes to
 * ESCPrint.setPrinter for its "ESC" receipts and to TSCPrint.setPrinter for its "TSC" labels; any
 * other file is a raw TSC script for TSCPrint.writeTSC. Each command vector is written to its own
 * file in the output folder. Usage: PrintExample JOB_FILE OUTPUT_FOLDER
 */
public class PrintExample {

	public static void main(String[] args) throws IOException {
		String job = new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8);
		File folder = new File(args[1]);
		folder.mkdirs();

		if (job.trim().startsWith("{")) {
			JSONObject data = JSON.parseObject(job);
			write(folder, "esc", ESCPrint.setPrinter(data));
			write(folder, "tsc", TSCPrint.setPrinter(data));
		} else {
			JSONArray script = new JSONArray();
			script.add(TSCPrint.writeTSC(job));
			write(folder, "tsc", script);
		}
	}

	private static void write(File folder, String name, JSONArray commands) throws IOException {
		for (int i = 0; i < commands.size(); i++) {
			Vector<Byte> command = (Vector<Byte>) commands.get(i);
			byte[] bytes = new byte[command.size()];
			for (int j = 0; j < bytes.length; j++) {
				bytes[j] = command.get(j);
			}
			File file = new File(folder, name + "-" + (i + 1) + ".bin");
			Files.write(file.toPath(), bytes);
			System.out.println(file + ": " + bytes.length + " bytes");
		}
	}
}
