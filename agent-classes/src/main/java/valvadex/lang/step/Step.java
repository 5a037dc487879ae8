/*
 * Base of all profile steps and the codec for a whole array of them. toBytes writes each step as
 * its type byte followed by its own write, which begins with index and start_time. toObjects reads
 * type bytes until the buffer is used up, gets an empty instance from create and lets it read
 * itself. A subclass must call super.write and super.read first so that this header stays in
 * front.
 */
package valvadex.lang.step;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One profile step. On the wire a step is its type byte, then index and start_time as decimals,
 * then the fields of the step class.
 */
public abstract class Step {
	public int index;
	public int start_time;

	public abstract byte getStepType();

	public int getElapsed() {
		return 0;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(index);
		out.writeDecimal(start_time);
	}

	public Step read(DataInputX in) {
		index = (int) in.readDecimal();
		start_time = (int) in.readDecimal();
		return this;
	}

	public static byte[] toBytes(Step[] steps) {
		DataOutputX out = new DataOutputX();
		for (int i = 0; i < steps.length; i++) {
			out.writeByte(steps[i].getStepType());
			steps[i].write(out);
		}
		return out.toByteArray();
	}

	/**
	 * A null buffer gives an empty array. An unknown type byte makes create throw, and the steps
	 * already decoded are lost with the exception.
	 */
	public static Step[] toObjects(byte[] buf) {
		List<Step> list = new ArrayList<Step>();
		if (buf != null) {
			DataInputX in = new DataInputX(buf);
			while (in.available() > 0) {
				list.add(create(in.readByte()).read(in));
			}
		}
		return list.toArray(new Step[list.size()]);
	}

	/**
	 * Every type code needs its own case here; a step class missing from the switch can be written
	 * but not read back.
	 */
	public static Step create(byte type) {
		switch (type) {
		case ResultSetStep.TYPE:
			return new ResultSetStep();
		case MessageStep.TYPE:
			return new MessageStep();
		case DBCStep.TYPE:
			return new DBCStep();
		case SecureMsgStep.TYPE:
			return new SecureMsgStep();
		case ActiveStackStep.TYPE:
			// read overwrites this 0 with the stored id.
			return new ActiveStackStep(0);
		case MethodStepX.TYPE:
			return new MethodStepX();
		case SqlStepX.TYPE:
			return new SqlStepX();
		case HttpcStepX.TYPE:
			return new HttpcStepX();
		case MessageStepX.TYPE:
			return new MessageStepX();
		}
		throw new IllegalArgumentException("unknown step type " + type);
	}

	static void writeStack(DataOutputX out, int[] stack) {
		if (stack == null) {
			out.writeDecimal(0);
			return;
		}
		out.writeDecimal(stack.length);
		for (int i = 0; i < stack.length; i++)
			out.writeInt(stack[i]);
	}

	/**
	 * A count of 0 gives null, which matches what writeStack writes for null.
	 */
	static int[] readStack(DataInputX in) {
		int n = (int) in.readDecimal();
		if (n == 0)
			return null;
		int[] stack = new int[n];
		for (int i = 0; i < n; i++)
			stack[i] = in.readInt();
		return stack;
	}
}
