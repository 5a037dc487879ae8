/*
 * ReservedSet.include matches a class by its exact internal name, by a HookingSet name pattern, or
 * by an interface it implements; a subclass of a listed class does not match.
 */
package valvadex.agent.asm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import valvadex.agent.asm.util.HookingSet;

public class ReservedSetTest {
	@Test
	public void includesByNamePatternAndInterface() {
		ReservedSet set = new ReservedSet();
		assertFalse(set.include(java.util.ArrayList.class));
		set.addClass(Collections.singleton("java/util/HashMap"));
		set.addClass(HookingSet.getHookingMethodSet("java.util.concurrent.*Queue.offer"));
		set.addInterface("java/lang/CharSequence");
		assertTrue(set.include(java.util.HashMap.class));
		// ArrayBlockingQueue matches the pattern java.util.concurrent.*Queue.
		assertTrue(set.include(java.util.concurrent.ArrayBlockingQueue.class));
		// String is included through the CharSequence interface.
		assertTrue(set.include(String.class));
		assertFalse(set.include(java.util.ArrayList.class));
		assertFalse(set.include(java.util.LinkedHashMap.class)); // a subclass is not listed by name
	}
}
