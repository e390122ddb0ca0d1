/*
 * Samples the first 8192 bytes, checks for a UTF-16 byte-order mark, then checks that the sample's
 * lead and continuation bytes form valid UTF-8.
 */
package com.obvanex.appcloud.core.appui.clazz.lyric;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells the charset of a text file: from its byte-order mark, else UTF-8 when its start is valid
 * UTF-8, else GBK.
 */
public final class EncodingDetector {

	private static final int SAMPLE_SIZE = 8192;

	private EncodingDetector() {
	}

	public static String detectCharset(File file) {
		byte[] sample = new byte[SAMPLE_SIZE];
		int length = 0;
		try {
			InputStream in = new FileInputStream(file);
			try {
				int n;
				// read may fill the buffer only partly, so it loops until the buffer is full or
				// the stream ends.
				while (length < SAMPLE_SIZE && (n = in.read(sample, length, SAMPLE_SIZE - length)) > 0) {
					length += n;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// With nothing read, length stays 0, and the empty sample passes as UTF-8.
			e.printStackTrace();
		}
		if (length >= 2 && (sample[0] & 0xff) == 0xff && (sample[1] & 0xff) == 0xfe) {
			return "UTF-16LE";
		}
		if (length >= 2 && (sample[0] & 0xff) == 0xfe && (sample[1] & 0xff) == 0xff) {
			return "UTF-16BE";
		}
		return isUtf8(sample, length) ? "UTF-8" : "GBK";
	}

	/**
	 * A sequence cut off by the end of the sample still counts as valid.
	 */
	private static boolean isUtf8(byte[] bytes, int length) {
		int i = 0;
		while (i < length) {
			int b = bytes[i] & 0xff;
			// Continuation bytes the lead byte needs: C2–DF need 1, E0–EF need 2, F0–F4 need 3;
			// 80–C1 and F5–FF are rejected outright.
			int more = b < 0x80 ? 0 : b >= 0xc2 && b < 0xe0 ? 1 : b >= 0xe0 && b < 0xf0 ? 2 : b >= 0xf0 && b < 0xf5 ? 3 : -1;
			if (more < 0) {
				return false;
			}
			for (int j = 1; j <= more && i + j < length; j++) {
				if ((bytes[i + j] & 0xc0) != 0x80) {
					return false;
				}
			}
			i += more + 1;
		}
		return true;
	}
}
