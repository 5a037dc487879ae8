package valvadex.agent.control;

import java.util.Enumeration;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.StringKeyLinkedMap;

/**
 * Socket stack tracing asked for by the collector (command 15), by socket key (e.g. host:port).
 * A set order marks a socket so the stack that opens it is kept; unset drops the mark and clear the
 * kept stack. A socket stays in the table while it is marked or has a stack.
 */
class SocketHelper {
	/**
	 * stack is null when none is kept.
	 */
	static class Order {
		boolean order;
		String stack;
	}

	private static StringKeyLinkedMap<Order> table = new StringKeyLinkedMap<Order>().setMax(1000);

	/**
	 * Creates the entry when missing, so a socket can be marked before any stack is kept.
	 */
	static synchronized void setStackOrder(ListValue list) {
		for (int i = 0; i < list.size(); i++) {
			String key = list.getString(i);
			Order o = table.get(key);
			if (o == null)
				table.put(key, o = new Order());
			o.order = true;
		}
	}

	static synchronized void unsetStackOrder(ListValue list) {
		for (int i = 0; i < list.size(); i++) {
			Order o = table.get(list.getString(i));
			if (o != null) {
				o.order = false;
				dropIfEmpty(list.getString(i), o);
			}
		}
	}

	static synchronized void clearStack(ListValue list) {
		for (int i = 0; i < list.size(); i++) {
			Order o = table.get(list.getString(i));
			if (o != null) {
				o.stack = null;
				dropIfEmpty(list.getString(i), o);
			}
		}
	}

	/**
	 * Called only from the synchronized methods, so the class lock is already held.
	 */
	private static void dropIfEmpty(String key, Order o) {
		if (o.order == false && o.stack == null)
			table.remove(key);
	}

	/** The table as parallel lists: socket, order, stack ("" when none is kept). */
	static synchronized MapValue getSocketList() {
		MapValue out = new MapValue();
		ListValue socket = out.newList("socket");
		ListValue order = out.newList("order");
		ListValue stack = out.newList("stack");
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<Order>> en = table.entries();
		while (en.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<Order> e = en.nextElement();
			socket.add(e.getKey());
			// Order is sent as 1 or 0 and a missing stack as "". This keeps the three lists the
			// same length and aligned by index.
			order.add(e.getValue().order ? 1 : 0);
			stack.add(e.getValue().stack == null ? "" : e.getValue().stack);
		}
		return out;
	}
}
