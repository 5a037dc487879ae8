/*
 * Counts calling transactions into three-slot short arrays. The key is the caller oid when the
 * caller's pcode is this agent's, the (pcode, oid) pair otherwise, and optionally the (pcode,
 * okind) group; callers with oid 0 go to unknown. Per-database and per-host slices sort SQL and
 * HTTP call times into the same three slots. reinit must run before any add method, because every
 * map and unknown start as null.
 */
package valvadex.agent.counter.meter;

import valvadex.agent.Configure;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

public class MeterActiveX {
	private static MeterActiveX inst = new MeterActiveX();

	public static MeterActiveX getInstance() {
		return inst;
	}

	public IntKeyLinkedMap<short[]> statByOid;
	public LinkedMap<PKIND, short[]> statByGroup;
	public LinkedMap<POID, short[]> statByPoid;
	public short[] unknown;

	Configure conf = Configure.getInstance();

	public IntKeyLinkedMap<short[]> act_sql_slice;
	public IntKeyLinkedMap<short[]> act_httpc_slice;

	/**
	 * idx selects slot 0, 1 or 2 of each array and must be below 3.
	 */
	public void addTx(long caller_pcode, int caller_okind, int caller_oid, int idx) {

		if (caller_oid != 0) {
			if (caller_pcode == Configure.PCODE) {
				this.statByOid.intern(caller_oid)[idx]++;
			} else {
				this.statByPoid.intern(new POID(caller_pcode, caller_oid))[idx]++;
			}
			if (conf.actx_meter_pkind_enabled) {
				this.statByGroup.intern(new PKIND(caller_pcode, caller_okind))[idx]++;
			}
		} else {
			unknown[idx]++;
		}
	}

	public void reinit() {
		this.statByOid = reset(this.statByOid);

		// This map is replaced on each reinit rather than cleared, unlike the maps passed to
		// reset.
		this.statByPoid = new LinkedMap<POID, short[]>() {
			protected short[] create(POID key) {
				return new short[3];
			}
		};
		this.statByGroup = new LinkedMap<PKIND, short[]>() {
			protected short[] create(PKIND key) {
				return new short[3];
			}
		};

		this.act_sql_slice = reset(this.act_sql_slice);
		this.act_httpc_slice = reset(this.act_httpc_slice);

		this.unknown = new short[3];
	}

	private IntKeyLinkedMap<short[]> reset(IntKeyLinkedMap<short[]> m) {
		if (m == null) {
			m = new IntKeyLinkedMap<short[]>() {
				@Override
				protected short[] create(int key) {
					return new short[3];
				}
			};
		} else {
			m.clear();
		}
		return m;
	}

	public void addSql(int dbc, int elapsed) {
		act_sql_slice.intern(dbc)[idx(elapsed)]++;
	}

	public void addHttpc(int host, int elapsed) {
		act_httpc_slice.intern(host)[idx(elapsed)]++;
	}

	/**
	 * Chooses the slot by whole seconds: under 3000 ms gives slot 0, 3000 to 7999 ms gives slot 1,
	 * and longer gives slot 2; for example, 4500 ms divides to 4 and lands in slot 1.
	 */
	private int idx(int elapsed) {
		switch (elapsed / 1000) {
		case 0:
		case 1:
		case 2:
			return 0;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			return 1;
		default:
			return 2;
		}
	}

}
