/*
 * Immutable pcode/okind pair keying CounterPack1's group caller meters.
 */
package valvadex.lang;

/** A (pcode, okind) map key, equal by value. */
public class PKIND {
	public final long pcode;
	public final int okind;

	public PKIND(long pcode, int okind) {
		this.pcode = pcode;
		this.okind = okind;
	}

	public int hashCode() {
		// Folds pcode's two halves by xor, multiplies by 31, then adds okind.
		return (int) (pcode ^ (pcode >>> 32)) * 31 + okind;
	}

	public boolean equals(Object o) {
		if (o instanceof PKIND) {
			PKIND x = (PKIND) o;
			return pcode == x.pcode && okind == x.okind;
		}
		return false;
	}
}
