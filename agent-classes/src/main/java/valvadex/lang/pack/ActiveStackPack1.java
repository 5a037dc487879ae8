/*
 * Serializes one sampled stack. After the common header it writes ids, timing, the frame-hash
 * array and the thread name, then a boolean that gates eleven progress counters. read mirrors
 * write field by field, so both must change together. When perfx_included is false the counters
 * are neither written nor read, and they keep what the reading object already held (zero for a new
 * one).
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One sampled call stack of an active transaction (txid 0 for a thread without one): the frame
 * hashes, their xor and the transaction's progress at sampling time (when perfx_included).
 */
public class ActiveStackPack1 extends AbstractPack {
	public long activeStackId;
	public long txid;
	public int service;
	public int elapsed;
	/**
	 * A null array is written as length -1 and read back as null.
	 */
	public int[] callstack;
	public int callstack_hash;
	public String thread_name;
	public boolean perfx_included;
	public int cputime;
	public long malloc;
	public int sql_count;
	public int sql_time;
	public int active_sql_dbc;
	public int active_sql_hash;
	public int rs_count;
	public int rs_time;
	public int httpc_count;
	public int httpc_time;
	public int active_httpc_hash;

	public short getPackType() {
		return PackEnum.ACTIVE_STACK_PACK1;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeDecimal(activeStackId);
		dout.writeDecimal(txid);
		dout.writeDecimal(service);
		dout.writeDecimal(elapsed);
		writeInts(dout, callstack);
		dout.writeDecimal(callstack_hash);
		dout.writeText(thread_name);
		// Must come before the counters so that read knows whether to expect them; moving it
		// breaks the stream.
		dout.writeBoolean(perfx_included);
		if (perfx_included) {
			dout.writeDecimal(cputime);
			dout.writeDecimal(malloc);
			dout.writeDecimal(sql_count);
			dout.writeDecimal(sql_time);
			dout.writeDecimal(active_sql_dbc);
			dout.writeDecimal(active_sql_hash);
			dout.writeDecimal(rs_count);
			dout.writeDecimal(rs_time);
			dout.writeDecimal(httpc_count);
			dout.writeDecimal(httpc_time);
			dout.writeDecimal(active_httpc_hash);
		}
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.activeStackId = din.readDecimal();
		this.txid = din.readDecimal();
		this.service = (int) din.readDecimal();
		this.elapsed = (int) din.readDecimal();
		this.callstack = readInts(din);
		this.callstack_hash = (int) din.readDecimal();
		this.thread_name = din.readText();
		this.perfx_included = din.readBoolean();
		if (perfx_included) {
			this.cputime = (int) din.readDecimal();
			// malloc is the only counter kept as a long; all the others are narrowed to int.
			this.malloc = din.readDecimal();
			this.sql_count = (int) din.readDecimal();
			this.sql_time = (int) din.readDecimal();
			this.active_sql_dbc = (int) din.readDecimal();
			this.active_sql_hash = (int) din.readDecimal();
			this.rs_count = (int) din.readDecimal();
			this.rs_time = (int) din.readDecimal();
			this.httpc_count = (int) din.readDecimal();
			this.httpc_time = (int) din.readDecimal();
			this.active_httpc_hash = (int) din.readDecimal();
		}
		return this;
	}
}
