/*
 * Packs one transaction record and its serialized steps. write puts a presence flag before the
 * record, so a pack without a transaction still reads back, with transaction null; the steps go as
 * a blob either way.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;

/** One transaction: its record and its steps serialized by Step.toBytes. */
public class ProfilePack extends AbstractPack {
	public TxRecord transaction;
	public byte[] steps;

	public short getPackType() {
		return PackEnum.PROFILE;
	}

	public void setProfile(Step[] steps) {
		this.steps = Step.toBytes(steps);
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeBoolean(transaction != null);
		if (transaction != null)
			transaction.write(out);
		out.writeBlob(steps);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		if (in.readBoolean())
			transaction = new TxRecord().read(in);
		steps = in.readBlob();
		return this;
	}
}
