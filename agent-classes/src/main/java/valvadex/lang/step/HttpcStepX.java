/*
 * Serializes one outgoing call step whose layout is chosen by the static VERSION at write time. A
 * version byte goes first, so read takes the layout from the data itself rather than from its own
 * VERSION.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One outgoing call. The static VERSION (trace_httpc_version) picks the layout: a version byte
 * first, then the version 1 fields; version 2 adds driver, param and originUrl.
 */
public class HttpcStepX extends Step {
	public static final byte TYPE = 19;
	/**
	 * Shared by every instance; changing it changes the format of all later writes, while reads
	 * still follow the byte in the data.
	 */
	public static int VERSION = 2;

	public int url;
	public int host;
	public int port;
	public int elapsed;
	public long error;
	public int status;
	public String driver;
	public long stepId;
	public String param;
	public String originUrl;
	public int start_cpu;
	public int start_mem;
	public int[] stack;

	public byte getStepType() {
		return TYPE;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) {
		super.write(out);
		// Read once, so the byte written and the branch below agree even if VERSION is changed
		// during the call.
		int ver = VERSION;
		out.writeByte(ver);
		out.writeDecimal(url).writeDecimal(host).writeDecimal(port).writeDecimal(elapsed).writeDecimal(error);
		out.writeDecimal(status).writeLong(stepId).writeDecimal(start_cpu).writeDecimal(start_mem);
		writeStack(out, stack);
		if (ver >= 2) {
			out.writeText(driver).writeText(param).writeText(originUrl);
		}
	}

	public Step read(DataInputX in) {
		super.read(in);
		int ver = in.readByte();
		url = (int) in.readDecimal();
		host = (int) in.readDecimal();
		port = (int) in.readDecimal();
		elapsed = (int) in.readDecimal();
		error = in.readDecimal();
		status = (int) in.readDecimal();
		stepId = in.readLong();
		start_cpu = (int) in.readDecimal();
		start_mem = (int) in.readDecimal();
		stack = readStack(in);
		// Version 1 data ends after the stack, so driver, param and originUrl keep their current
		// values, which are null on a fresh instance.
		if (ver >= 2) {
			driver = in.readText();
			param = in.readText();
			originUrl = in.readText();
		}
		return this;
	}
}
