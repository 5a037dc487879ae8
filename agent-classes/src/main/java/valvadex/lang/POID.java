/*
 * Immutable pcode/oid pair keying CounterPack1's per-object caller meters.
 */
package valvadex.lang;

/** A (pcode, oid) map key, equal by value. */
public class POID {
	public final long pcode;
	public final int oid;

	public POID(long pcode, int oid) {
		this.pcode = pcode;
		this.oid = oid;
	}

	public int hashCode() {
		// E.g. pcode 1, oid 2: (1 ^ 0) * 31 + 2 = 33.
		return (int) (pcode ^ (pcode >>> 32)) * 31 + oid;
	}

	public boolean equals(Object o) {
		if (o instanceof POID) {
			POID x = (POID) o;
			return pcode == x.pcode && oid == x.oid;
		}
		return false;
	}
}
