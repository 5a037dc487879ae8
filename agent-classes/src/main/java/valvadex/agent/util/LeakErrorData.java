/*
 * Holds the details reported for an object that was never closed: the creation error, the counters
 * passed in, and an optional profile.
 */
package valvadex.agent.util;

import java.util.Date;

import valvadex.lang.step.Step;

public class LeakErrorData {
	public Throwable error;
	public int dbc;
	public int service;
	public Step[] profile;
	public boolean canStackTrace;
	public long time;
	/**
	 * time and txid are not set by the constructor; they stay 0 unless assigned later.
	 */
	public long txid;

	public LeakErrorData(Throwable error, int dbc,
			int service, Step[] profile,boolean canStackTrace) {
		this.error = error;
		this.dbc = dbc;
		this.service = service;
		this.profile = profile;
		this.canStackTrace = canStackTrace;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("LeakError[");
		sb.append("error=").append(error);
		sb.append(",dbc=").append(dbc);
		sb.append(",service=").append(service);
		if (profile != null)
			sb.append(",profile=").append(profile);
		// A txid of 0 means no transaction, so both txid and time are left out.
		if (txid != 0) {
			sb.append(",txid=").append(txid);
			sb.append(",time=").append(new Date(time));
		}
		sb.append("]");
		return sb.toString();
	}
}
