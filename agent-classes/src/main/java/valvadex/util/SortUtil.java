/*
 * Gathers every element from a StringEnumer, Enumeration or Iterator into a list presized by size,
 * sorts it and copies it into an array. The sort_string forms turn each element into text with
 * String.valueOf, so a null element becomes "null". The size only presizes the list, so a wrong
 * hint still returns every element.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/** Sorted (ascending) arrays of the elements' text; size is a capacity hint. */
public class SortUtil {
	public static String[] sort(StringEnumer en, int size) {
		List<String> out = new ArrayList<String>(size);
		while (en.hasMoreElements())
			out.add(en.nextString());
		return sorted(out);
	}

	public static String[] sort_string(Enumeration<?> en, int size) {
		List<String> out = new ArrayList<String>(size);
		while (en.hasMoreElements())
			out.add(String.valueOf(en.nextElement()));
		return sorted(out);
	}

	public static String[] sort_string(Iterator<?> it, int size) {
		List<String> out = new ArrayList<String>(size);
		while (it.hasNext())
			out.add(String.valueOf(it.next()));
		return sorted(out);
	}

	private static String[] sorted(List<String> list) {
		// Natural String order compares UTF-16 values, so upper case sorts first: ["b","B","a"]
		// gives ["B","a","b"].
		Collections.sort(list);
		return list.toArray(new String[list.size()]);
	}
}
