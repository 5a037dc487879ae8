/*
 * Enumeration that never has elements; nextElement returns null instead of throwing.
 */
package valvadex.agent.api.util;

import java.util.Enumeration;

public class EmptyEnumeration <V> implements Enumeration<V>{

	public boolean hasMoreElements() {
		return false;
	}
	public V nextElement() {
		return null;
	}

}
