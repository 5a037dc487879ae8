package valvadex.agent.trace.body;

/**
 * 바이트 버퍼 + 문자열 byte 기록 + byte 변환 -- 글자열로 변환: charset 인코딩 또는 UTF-8 안전 fallback. 지정된 limit 까지만 기록. 초과 시
 * 중단하고 truncated 표시.
 */
public class BodyBuffer {

	private byte[] buf;
	private int pos;
	private boolean limitReached;
	private boolean complete;
	private String charset;

	/**
	 * @param capacity 최대 기록 byte 수
	 */
	public BodyBuffer(int capacity) {
		this(capacity, null);
	}

	/**
	 * @param capacity 최대 기록 byte 수
	 * @param charset  응답 변환 charset (null 이면 UTF-8)
	 */
	public BodyBuffer(int capacity, String charset) {
		this.buf = new byte[capacity];
		this.pos = 0;
		this.limitReached = false;
		this.complete = false;
		this.charset = charset;
	}

	/** bulk write */
	public void append(byte[] data, int off, int len) {
		if (limitReached || complete) {
			return;
		}
		// Space left before the cap; once the cap is hit, later writes are dropped and the buffer
		// never grows.
		int remaining = buf.length - pos;
		if (remaining <= 0) {
			limitReached = true;
			return;
		}
		// A partial copy keeps the leading bytes and sets limitReached, so with capacity 10, pos 8
		// and len 5 only 2 bytes are stored.
		int copyLen = len;
		if (copyLen > remaining) {
			copyLen = remaining;
			limitReached = true;
		}
		// No bounds check is done here; off and len must fit inside data or arraycopy throws.
		System.arraycopy(data, off, buf, pos, copyLen);
		pos += copyLen;
	}

	/** single byte write (OutputStream.write(int)) */
	public void appendByte(int b) {
		if (limitReached || complete) {
			return;
		}
		if (pos >= buf.length) {
			limitReached = true;
			return;
		}
		buf[pos++] = (byte) b;
	}

	/** char[] write (Writer.write(char[])) */
	public void appendChars(char[] chars, int off, int len) {
		if (limitReached || complete) {
			return;
		}
		// char[] 를 String 으로 변환 후 byte 기록
		String s = new String(chars, off, len);
		byte[] bytes = toBytes(s);
		append(bytes, 0, bytes.length);
	}

	/** String write (Writer.write(String)) */
	public void appendString(String s) {
		if (limitReached || complete) {
			return;
		}
		if (s == null) {
			return;
		}
		byte[] bytes = toBytes(s);
		append(bytes, 0, bytes.length);
	}

	public boolean isLimitReached() {
		return limitReached;
	}

	public boolean isComplete() {
		return complete;
	}

	public void markComplete() {
		// After this every append is ignored until reset() is called.
		this.complete = true;
	}

	public int length() {
		return pos;
	}

	public int capacity() {
		return buf.length;
	}

	/** 지정된 charset 으로 변환. 실패 시 UTF-8 로 fallback. */
	public String getContent(String charset) {
		// An empty buffer returns "" without trying any charset.
		if (pos == 0) {
			return "";
		}
		try {
			if (charset != null && charset.length() > 0) {
				return new String(buf, 0, pos, charset);
			}
		} catch (Throwable t) {
			/* fall through */ }
		return toStringUtf8(buf, 0, pos);
	}

	/** 생성자에서 indicated charset 사용, 기본 UTF-8. */
	public String getContent() {
		if (charset != null && charset.length() > 0) {
			return getContent(charset);
		}
		return getContent("UTF-8");
	}

	/** 재사용을 위한 초기화. */
	public void reset() {
		// The byte array is kept and only the write position is rewound, so capacity stays the
		// same across reuse.
		pos = 0;
		limitReached = false;
		complete = false;
	}

	private static byte[] toBytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (Throwable t) {
			return s.getBytes();
		}
	}

	private static String toStringUtf8(byte[] b, int off, int len) {
		try {
			return new String(b, off, len, "UTF-8");
		} catch (Throwable t) {
			return new String(b, off, len);
		}
	}
}
