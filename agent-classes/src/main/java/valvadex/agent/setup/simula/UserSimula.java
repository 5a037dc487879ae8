/*
 * Simulates unique visitors. A pool of 10000 generated ids feeds a HyperLogLog, and each getUser
 * call then swaps the first 100 ids for 100 new ones.
 */
package valvadex.agent.setup.simula;

import java.util.Random;

import valvadex.util.KeyGen;
import valvadex.util.LongEnumer;
import valvadex.util.LongLinkedSet;
import valvadex.util.cardinality.HyperLogLog;

public class UserSimula {
	static LongLinkedSet userSet = new LongLinkedSet();
	static {
		for (int i = 0; i < 10000; i++) {
			userSet.put(KeyGen.next());
		}
	}

	public static HyperLogLog getUser(int oid, String kind, long time) {
		HyperLogLog hll = new HyperLogLog();

		// rand needs the pool to hold more than 5000 ids, and u runs from 5000 to size minus one.
		int u = rand(5000, userSet.size());

		LongEnumer en = userSet.elements();
		for (int i = 0; i < u; i++) {
			hll.offer(en.nextLong());
		}

		// Rotate part of the user pool so the visitor set changes over time.
		for (int i = 0; i < 100; i++)
			userSet.removeFirst();
		for (int i = 0; i < 100; i++)
			userSet.put(KeyGen.next());

		return hll;
	}

	static Random r = new Random();

	static int rand(int min, int max) {
		return r.nextInt((max - min)) + min;
	}

}
