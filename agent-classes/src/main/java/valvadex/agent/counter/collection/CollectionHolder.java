/*
 * Keeps weak references to registered holder objects and, on request, reflects over each live
 * holder and each configured static holder class to count its Map, List and Set fields and their
 * elements. Fields are read up the superclass chain, and the counts are merged per class name. The
 * result is sorted by total element count, largest first, and returned as parallel lists inside a
 * MapValue. gc only prunes cleared references; getList works without it because it skips cleared
 * ones on its own.
 */
package valvadex.agent.counter.collection;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfCollection;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.CompareUtil;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntList;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

public class CollectionHolder {

	/**
	 * Keyed by identity hash code and capped at 1000 entries by setMax; weak references leave
	 * registered objects free to be garbage collected.
	 */
	static IntKeyLinkedMap<WeakReference<Object>> nonstaticHolder = new IntKeyLinkedMap<WeakReference<Object>>()
			.setMax(1000);

	public static void regist(Object holder) {
		// Two objects with the same identity hash code share a key, so the later registration
		// replaces the earlier one.
		nonstaticHolder.put(System.identityHashCode(holder), new WeakReference<Object>(holder));
	}

	public static void gc() {
		if (nonstaticHolder.size() == 0)
			return;
		try {
			// Cleared keys are gathered first and removed only after the walk, so the map is not
			// changed while its key enumeration is in use.
			IntList out = new IntList();
			IntEnumer en = nonstaticHolder.keys();
			while (en.hasMoreElements()) {
				int key = en.nextInt();
				WeakReference<Object> w = nonstaticHolder.get(key);
				if (w.get() == null) {
					out.add(key);
				}
			}
			for (int i = 0; i < out.size(); i++) {
				nonstaticHolder.remove(out.get(i));
			}
		} catch (Throwable e) {

		}

	}

	public static MapValue getList(String filter) {

		// intern calls create the first time a class name is seen, so every instance of one class
		// sums into a single COUNT.
		StringKeyLinkedMap<COUNT> ent = new StringKeyLinkedMap<COUNT>() {
			protected COUNT create(String key) {
				return new COUNT();
			}
		};

		if (ConfCollection.debug_collection_read) {
			Logger.println("DEBUG", "collection: nonstaticHolder.size()=" + nonstaticHolder.size());
		}

		boolean hasFilter = StringUtil.isNotEmpty(filter);
		Object o;
		Class target;

		IntEnumer en = nonstaticHolder.keys();
		while (en.hasMoreElements()) {
			int key = en.nextInt();
			WeakReference<Object> w = nonstaticHolder.get(key);
			if (w == null)
				continue;
			o = w.get();
			if (o == null)
				continue;

			target = o.getClass();

			if (hasFilter) {
				// The filter is a substring match on the fully qualified class name; a null or
				// empty filter keeps every class.
				if (target.getName().indexOf(filter) < 0) {
					continue;
				}
			}
			if (ConfCollection.debug_collection_read) {
				Logger.println("DEBUG", "collection: " + target.getName());
			}
			COUNT c = read(target, o);
			// getInitCount counts fields, not elements, so a holder whose maps are all empty still
			// passes; only classes with no collection fields at all are dropped, and only when
			// collection_zero_size_included is off.
			if ((c.getInitCount() <= 0) && (ConfCollection.collection_zero_size_included == false)) {
				continue;
			}

			if (o != null) {
				// Each instance contributes 1, so after merging objCount is the live instance
				// count; three instances with 2 map fields each give objCount 3 and mapInstance 6.
				c.objCount = 1;
			}
			ent.intern(target.getName()).merge(c);
		}

		String conf = ConfCollection.collection_static_holders;
		if (StringUtil.isNotEmpty(conf)) {
			// The configured class names are split on commas and spaces, and only loaded classes
			// with exactly those names are read.
			StringLinkedSet staticNameSet = new StringLinkedSet().putAll(StringUtil.tokenizer(conf, ", "));
			if (staticNameSet.size() > 0) {
				try {
					Class[] classes = JavaAgent.instrumentation.getAllLoadedClasses();
					for (int i = 0; i < classes.length; i++) {
						if (staticNameSet.contains(classes[i].getName()) == false)
							continue;
						if (hasFilter) {
							if (classes[i].getName().indexOf(filter) < 0) {
								continue;
							}
						}
						// With a null object only static fields can be read; each instance field
						// throws inside Field.get, which the inner read logs, and that field is
						// not counted.
						COUNT c = read(classes[i], null);
						// Static holders without collection fields are always skipped, whatever
						// collection_zero_size_included says.
						if (c.getInitCount() > 0) {
							c.objCount = 1;
							ent.intern(classes[i].getName()).merge(c);
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return toMapValue(ent);

	}

	private static MapValue toMapValue(StringKeyLinkedMap<COUNT> ent) {
		ent.sort(new Comparator<StringKeyLinkedMap.StringKeyLinkedEntry<COUNT>>() {
			public int compare(StringKeyLinkedMap.StringKeyLinkedEntry<COUNT> o1,
					StringKeyLinkedMap.StringKeyLinkedEntry<COUNT> o2) {

				// Orders by total element count descending and then by class name ascending;
				// totals of 10 and 25 put the 25 entry first.
				int c1 = o2.getValue().size() - o1.getValue().size();
				if (c1 != 0)
					return c1;
				return CompareUtil.compareTo(o1.getKey(), o2.getKey());
			}
		});

		MapValue out = new MapValue();
		ListValue holder = out.newList("holder");
		ListValue count = out.newList("inst");
		ListValue mapInst = out.newList("mapInst");
		ListValue mapElem = out.newList("mapElem");
		ListValue lstInst = out.newList("listInst");
		ListValue lstElem = out.newList("listElem");
		ListValue setInst = out.newList("setInst");
		ListValue setElem = out.newList("setElem");

		StringEnumer en = ent.keys();
		String str;
		COUNT c;
		// Only the first collection_holder_read_max entries of the sorted map are emitted, and
		// index i of every list describes the same class.
		for (int x = 0; x < ConfCollection.collection_holder_read_max && en.hasMoreElements(); x++) {
			str = en.nextString();
			c = ent.get(str);
			holder.add(str);
			count.add(c.objCount);
			mapInst.add(c.mapInstance);
			mapElem.add(c.mapElements);
			lstInst.add(c.listInstance);
			lstElem.add(c.listElements);
			setInst.add(c.setInstance);
			setElem.add(c.setElements);
		}
		return out;
	}

	private static COUNT read(Class clazz, Object o) {
		COUNT c = new COUNT();

		try {
			// Declared fields of the class and each superclass are read, stopping before Object.
			while (clazz != Object.class) {
				read(clazz, o, c);
				clazz = clazz.getSuperclass();
			}
		} catch (Throwable t) {
			// A failure ends the walk up the hierarchy, but the counts gathered so far are still
			// returned.
			Logger.red(clazz.getName() + " " + t.getMessage());
		}
		return c;
	}

	private static void read(Class clazz, Object o, COUNT c) {

		Field[] fields = clazz.getDeclaredFields();

		Class fieldType;
		for (int i = 0; i < fields.length; i++) {
			fieldType = fields[i].getType();
			try {
				// The field's declared type picks the category, checked as Map, then List, then
				// Set. A null field still counts as one instance with zero elements, and a field
				// declared as Object is never counted, whatever it holds.
				if (Map.class.isAssignableFrom(fieldType)) {
					// Needed so private and protected fields can be read.
					fields[i].setAccessible(true);
					Map mapValue = (Map) fields[i].get(o);
					if (mapValue != null) {
						c.mapElements = c.mapElements + mapValue.size();
					}
					c.mapInstance++;
				} else if (List.class.isAssignableFrom(fieldType)) {
					fields[i].setAccessible(true);
					List listValue = (List) fields[i].get(o);
					if (listValue != null) {
						c.listElements = c.listElements + listValue.size();
					}
					c.listInstance++;

				} else if (Set.class.isAssignableFrom(fieldType)) {
					fields[i].setAccessible(true);
					Set setValue = (Set) fields[i].get(o);
					if (setValue != null) {
						c.setElements = c.setElements + setValue.size();
					}
					c.setInstance++;
				}
			} catch (Exception e) {
				Logger.red(clazz.getName() + " " + e.getMessage());
			}
		}
	}

}
