/*
 * Adapts an Iterator to Enumeration, forwarding hasMoreElements to hasNext and nextElement to
 * next.
 */
package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorEnumeration<V> implements Enumeration<V> {
	
	private Iterator<V> itr;
	public IteratorEnumeration(Iterator<V> itr){
		this.itr = itr;
	}
	
	public boolean hasMoreElements() {
		return this.itr.hasNext();
	}

	public V nextElement() {
		return this.itr.next();
	}

}
