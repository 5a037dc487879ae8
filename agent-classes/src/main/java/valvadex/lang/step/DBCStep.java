/*
 * Records opening a database connection as a step: after the common Step header it writes hash and
 * elapsed as decimals, and read restores them in that order.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Opening a database connection; hash names the connection URL. */
public class DBCStep extends Step {
	public static final byte TYPE = 8;

	public int hash;
	public int elapsed;

	public byte getStepType() {
		return TYPE;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(hash).writeDecimal(elapsed);
	}

	public Step read(DataInputX in) {
		super.read(in);
		hash = (int) in.readDecimal();
		elapsed = (int) in.readDecimal();
		return this;
	}
}
