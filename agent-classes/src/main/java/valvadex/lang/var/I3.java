package valvadex.lang.var;

/** Three ints; equal by value, so it serves as a map key. */
public class I3 {
	public int v1, v2, v3;

	public I3(int v1, int v2, int v3) {
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
	}

	public int hashCode() {
		// Same scheme as I2 with one more term, e.g. (1,2,3) gives 1026.
		return (v1 * 31 + v2) * 31 + v3;
	}

	public boolean equals(Object o) {
		if (o instanceof I3) {
			I3 x = (I3) o;
			return v1 == x.v1 && v2 == x.v2 && v3 == x.v3;
		}
		return false;
	}
}
