/*
 * One SQL execution step. It writes the xtype byte first, then hash, dbc, elapsed and error as
 * decimals, the p1 and p2 blobs with the pcrc byte, the optional stack, and finally sid, serial
 * and inst; read follows exactly that order.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One SQL execution. p1/p2 are the encrypted bind parameters, pcrc their checksum; xtype is the
 * sub-type (48 for a query).
 */
public class SqlStepX extends Step {
	public static final byte TYPE = 18;

	public int hash;
	public int dbc;
	public int elapsed;
	public long error;
	public byte xtype;
	public byte[] p1;
	public byte[] p2;
	public byte pcrc;
	public int[] stack;
	public int sid;
	public int serial;
	public int inst;

	public byte getStepType() {
		return TYPE;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeByte(xtype).writeDecimal(hash).writeDecimal(dbc).writeDecimal(elapsed).writeDecimal(error);
		out.writeBlob(p1).writeBlob(p2).writeByte(pcrc);
		writeStack(out, stack);
		out.writeDecimal(sid).writeDecimal(serial).writeDecimal(inst);
	}

	public Step read(DataInputX in) {
		super.read(in);
		xtype = in.readByte();
		hash = (int) in.readDecimal();
		dbc = (int) in.readDecimal();
		elapsed = (int) in.readDecimal();
		// error is kept as a full long decimal, not narrowed to int like the fields before it.
		error = in.readDecimal();
		p1 = in.readBlob();
		p2 = in.readBlob();
		pcrc = in.readByte();
		// readStack returns null for a count of 0, so an empty stack array comes back as null
		// after a round trip.
		stack = readStack(in);
		sid = (int) in.readDecimal();
		serial = (int) in.readDecimal();
		inst = (int) in.readDecimal();
		return this;
	}
}
