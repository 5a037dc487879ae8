package valvadex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class CompressUtil {
	/** GZIP (RFC 1952) of b; ZipPack status 1 marks records compressed this way. */
	public static byte[] doZip(byte[] b) {
		try {
			// Initial size is a guess; the buffer grows as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(b.length / 2 + 32);
			GZIPOutputStream gz = new GZIPOutputStream(out);
			// A null b throws NullPointerException at b.length before this.
			gz.write(b);
			gz.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
