/*
 * A traced method call step. After the Step header it writes hash, elapsed, start_cpu and
 * start_mem as decimals, then the component and exception texts, then the optional call stack
 * through Step.writeStack.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** A traced method; start_cpu/start_mem are deltas from the transaction start. */
public class MethodStepX extends Step {
	public static final byte TYPE = 17;

	public int hash;
	public int elapsed;
	public int start_cpu;
	public int start_mem;
	public String component;
	public String exception;
	public int[] stack;

	public byte getStepType() {
		return TYPE;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(hash).writeDecimal(elapsed).writeDecimal(start_cpu).writeDecimal(start_mem);
		out.writeText(component).writeText(exception);
		// A null stack and an empty one are both written as a count of 0, and both read back as
		// null.
		writeStack(out, stack);
	}

	public Step read(DataInputX in) {
		super.read(in);
		hash = (int) in.readDecimal();
		elapsed = (int) in.readDecimal();
		start_cpu = (int) in.readDecimal();
		start_mem = (int) in.readDecimal();
		component = in.readText();
		exception = in.readText();
		stack = readStack(in);
		return this;
	}
}
