package com.jaldalor.shiftcal.activities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes the older data layouts that the chooser converts and RecoverActivity reads, small. */
public final class LegacyFiles {

	private static final int DAYS = 20 * 12 * 31; // the fixed grid from 2013, 31 slots a month

	private LegacyFiles() {
	}

	/**
	 * The legacy files in files/: "days" names label 1 "Early"; "shifts" puts it on 1 January
	 * 2013 and holds {@code shiftRecords} day records; "tags" marks that day a payday.
	 */
	public static void write(File filesDir, int shiftRecords) throws IOException {
		try (OutputStream days = new FileOutputStream(new File(filesDir, "days"))) {
			days.write(1);
			string(days, "");
			string(days, "Early");
		}
		try (OutputStream shifts = new FileOutputStream(new File(filesDir, "shifts"))) {
			for (int i = 0; i < shiftRecords; i++) {
				shifts.write(i == 0 ? 1 : 0);
				string(shifts, "");
			}
		}
		try (OutputStream tags = new FileOutputStream(new File(filesDir, "tags"))) {
			for (int i = 0; i < DAYS; i++) tags.write(i == 0 ? 0x40 : 0);
		}
		new FileOutputStream(new File(filesDir, "publichols")).close();
	}

	/**
	 * A first-format calendar ('M', version 1) with label 1 "E" (Early) on 1 January 2013, a
	 * payday, and the three section checksums.
	 */
	static void writeFirstFormat(File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write('M');
			out.write(1);
			out.write(1); // labels 0 and 1 follow
			int sum = 0;
			for (int i = 0; i < 4; i++) out.write(0); // record 0, with two empty strings
			string(out, "");
			string(out, "");
			int[] colour = {0, 46, 136, 255};
			for (int b : colour) {
				out.write(b);
				sum += b;
			}
			sum += string(out, "Early") + string(out, "E");
			out.write(sum);
			out.write(0); // shift record 0 only
			out.write(string(out, "") + string(out, ""));
			sum = 0;
			for (int i = 0; i < DAYS; i++) {
				int label = i == 0 ? 1 : 0;
				int flags = i == 0 ? 64 : 0;
				out.write(label);
				sum += label + string(out, "") + flags;
				out.write(flags);
			}
			out.write(sum);
		}
	}

	/** A length byte and one byte a character; returns the characters' sum for the checksum. */
	private static int string(OutputStream out, String s) throws IOException {
		out.write(s.length());
		int sum = 0;
		for (char c : s.toCharArray()) {
			out.write(c);
			sum += c;
		}
		return sum;
	}
}
