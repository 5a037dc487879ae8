package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Marks where an active stack sample (ActiveStackPack1 with the same id) was taken. */
public class ActiveStackStep extends Step {
	public static final byte TYPE = 9;

	public long activeStackId;
	public boolean hasCallstack;

	/**
	 * Step.create passes 0 here, and read then sets the real id.
	 */
	public ActiveStackStep(long activeStackId) {
		this.activeStackId = activeStackId;
	}

	public byte getStepType() {
		return TYPE;
	}

	public void write(DataOutputX out) {
		super.write(out);
		// After the Step header, activeStackId goes as a fixed 8-byte long, then the callstack
		// flag.
		out.writeLong(activeStackId).writeBoolean(hasCallstack);
	}

	public Step read(DataInputX in) {
		super.read(in);
		activeStackId = in.readLong();
		hasCallstack = in.readBoolean();
		return this;
	}
}
