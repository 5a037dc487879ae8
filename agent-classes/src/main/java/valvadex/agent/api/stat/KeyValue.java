/*
 * Pairs a field name with a long or float value; isFloat tells CustomCounter which of a Record's
 * maps receives it.
 */
package valvadex.agent.api.stat;

public class KeyValue {
		public final String key;
		public final Number value;
		public boolean isFloat;

		public KeyValue(String key, float value) {
			this.key = key;
			this.value = value;
			isFloat = true;
		}

		public KeyValue(String name, long value) {
			this.key = name;
			this.value = value;
			isFloat = false;
		}
	}
