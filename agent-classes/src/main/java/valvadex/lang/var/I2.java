package valvadex.lang.var;

/** Two ints; equal by value, so it serves as a map key. */
public class I2 {
	public int v1, v2;

	public I2() {
	}

	public I2(int v1, int v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	public int hashCode() {
		// Matches equals, so equal pairs hash alike, e.g. (1,2) gives 33.
		return v1 * 31 + v2;
	}

	public boolean equals(Object o) {
		if (o instanceof I2) {
			I2 x = (I2) o;
			return v1 == x.v1 && v2 == x.v2;
		}
		return false;
	}
}
