/*
 * Holds two values for use as a hash key. Left hash 1 and right hash 2 give 1*31+2 = 33.
 */
package valvadex.util;

public class Pair<A, B> {
	private final A left;
	private final B right;

	public Pair(A left, B right) {
		this.left = left;
		this.right = right;
	}

	public int hashCode() {
		return (left == null ? 0 : left.hashCode()) * 31 + (right == null ? 0 : right.hashCode());
	}

	public boolean equals(Object o) {
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		// Any two Pairs match when both sides are equal, whatever their type parameters.
		return ObjectUtil.equals(left, p.left) && ObjectUtil.equals(right, p.right);
	}
}
