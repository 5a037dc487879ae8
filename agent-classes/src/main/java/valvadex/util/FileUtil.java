package valvadex.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.CRC32;

import valvadex.lang.H1;

public class FileUtil {

	/** Closes c; null is ignored and errors are swallowed. */
	public static void close(AutoCloseable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Throwable e) {
		}
	}

	/** Reads to the end of the stream and leaves it open. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int n;
		// read returns -1 only at end of stream; a 0 read just loops again.
		while ((n = in.read(buff)) >= 0)
			out.write(buff, 0, n);
		return out.toByteArray();
	}

	/** null when the file is missing or unreadable. */
	public static byte[] readAll(File file) {
		// canRead is false for a missing file as well.
		if (file == null || file.canRead() == false)
			return null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return readAll(in);
		} catch (Exception e) {
			return null;
		} finally {
			close(in);
		}
	}

	/** null when the file is missing or unreadable. */
	public static String load(File file, String charset) {
		byte[] b = readAll(file);
		try {
			// An unknown charset name also gives null.
			return b == null ? null : new String(b, charset);
		} catch (Exception e) {
			return null;
		}
	}

	/** 0 on success, -1 on failure. */
	public static int save(File file, byte[] bytes) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(bytes);
			// Closed inside the try, so a failing close also reports -1.
			out.close();
			return 0;
		} catch (Exception e) {
			close(out);
			return -1;
		}
	}

	/** CRC32 of the content as an int; 0 when unreadable. */
	public static int getCrc(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			CRC32 crc = new CRC32();
			byte[] buff = new byte[8192];
			int n;
			while ((n = in.read(buff)) >= 0)
				crc.update(buff, 0, n);
			// The 32-bit CRC value is cast to a signed int.
			return (int) crc.getValue();
		} catch (Exception e) {
			return 0;
		} finally {
			close(in);
		}
	}

	/** Hands each UTF-8 line to the handler; read errors end the scan, handler errors skip the line. */
	public static void scanLines(File file, H1<String> handler) {
		BufferedReader r = null;
		try {
			// Decoded as UTF-8 whatever the platform default charset is.
			r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = r.readLine()) != null) {
				try {
					handler.process(line);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		} finally {
			close(r);
		}
	}
}
