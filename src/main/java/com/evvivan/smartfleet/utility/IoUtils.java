/*
 * Offers two stream helpers: closing a resource while logging rather than throwing an IOException,
 * and reading a stream into a byte array.
 */
package com.evvivan.smartfleet.utility;

import com.evvivan.framework.util.FileLogger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stream utility class.
 *
 */
public class IoUtils {

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				FileLogger.error("IOUtils", "Error in closing thr resource.", e);
			}
		}
	}

	public static byte[] readBytes(InputStream ip, int length) throws IOException {
		if (ip == null) {
			return null;
		}

		int count;
		int total = 0;
		byte[] data = new byte[4096];
		ByteArrayOutputStream bais = new ByteArrayOutputStream();

		// A negative length reads until the stream ends; a positive one stops at that many bytes
		// or at end of stream, so fewer may come back. Length 0 returns an empty array at once.
		while (total != length) {
			count = ip.read(data, 0, length < 0 ? data.length : Math.min(data.length, length - total));

			if (count == -1) {
				break;
			}

			total += count;

			if (count < 4096) {
				bais.write(Arrays.copyOf(data, count));
			} else {
				bais.write(data);
			}
		}
		return bais.toByteArray();
	}
}
