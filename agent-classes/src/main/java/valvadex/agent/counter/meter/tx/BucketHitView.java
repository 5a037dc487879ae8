/*
 * Collects elapsed times into four HitViewRec records: every transaction, the failed ones, the SQL
 * time of those with SQL calls and the HTTP call time of those with HTTP calls. getPack places
 * them in a fresh HitViewPack under keys 1 to 4.
 */
package valvadex.agent.counter.meter.tx;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.HitViewPack;
import valvadex.lang.pack.HitViewRec;
import valvadex.lang.service.TxRecord;

public class BucketHitView extends BucketHitMap {
	public BucketHitView() {
		// Calls the protected constructor, so the inherited hitmap field stays null and this class
		// never uses it.
		super(false);
	}

	protected HitViewRec main_rec = new HitViewRec();
	protected HitViewRec err_rec = new HitViewRec();
	protected HitViewRec sql_rec = new HitViewRec();
	protected HitViewRec httpc_rec = new HitViewRec();

	public void add(TxRecord r, boolean err) {
		main_rec.add(r.elapsed);
		if (err) {
			err_rec.add(r.elapsed);
		}

		// sqlTime and httpcTime are recorded only for transactions whose count is above zero, so
		// these records hold no zero entries from transactions without such calls.
		if (r.sqlCount > 0) {
			sql_rec.add(r.sqlTime);
		}
		if (r.httpcCount > 0) {
			httpc_rec.add(r.httpcTime);
		}
	}

	public AbstractPack getPack(long time) {
		HitViewPack p = new HitViewPack();
		p.time = time;
		p.put(1, main_rec);
		if (err_rec != null)
			p.put(2, err_rec);
		if (sql_rec != null)
			p.put(3, sql_rec);
		if (httpc_rec != null)
			p.put(4, httpc_rec);
		return p;
	}

}
