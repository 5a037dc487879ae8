/*
 * A step recording rows fetched from a result set. After the Step header, dbc, sqlhash, fetch and
 * elapsed go out as decimals in that order, and getElapsed exposes elapsed to code that handles
 * any Step.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Rows fetched from one result set. */
public class ResultSetStep extends Step {
	public static final byte TYPE = 3;

	public int dbc;
	public int sqlhash;
	public int fetch;
	public int elapsed;

	public byte getStepType() {
		return TYPE;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(dbc).writeDecimal(sqlhash).writeDecimal(fetch).writeDecimal(elapsed);
	}

	public Step read(DataInputX in) {
		super.read(in);
		dbc = (int) in.readDecimal();
		sqlhash = (int) in.readDecimal();
		fetch = (int) in.readDecimal();
		elapsed = (int) in.readDecimal();
		return this;
	}
}
