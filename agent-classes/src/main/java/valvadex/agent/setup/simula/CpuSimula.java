/*
 * Simulates a CPU percentage. For an oid divisible by ten, a 600-second cycle ramps from 0 to 99,
 * then holds at 100 until second 400; every other case returns a random 0 to 29.
 */
package valvadex.agent.setup.simula;

import java.util.Random;

public class CpuSimula {
	public static float getCpu(int oid, String kind, long time) {
		if (oid % 10 == 0) {
			int v = (int) (time / 1000 + Math.abs(oid % 300000)) % 600;
			if (v < 100)
				return v;
			if (v < 400)
				return 100;
		}
		if (oid % 50 == 0) {
			int v = (int) (time / 1000 + Math.abs(oid % 300000)) % 600;
			if (v < 50)
				return v;
			if (v < 400)
				return 50;
		}
		return rand(0, 30);
	}

	static Random r = new Random();

	static int rand(int min, int max) {
		return r.nextInt((max - min)) + min;
	}
}
