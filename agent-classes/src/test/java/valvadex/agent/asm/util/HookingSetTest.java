/*
 * HookingSet turns comma-separated "class.method" patterns into class matchers with method
 * filters, keyed sets and component maps.
 */
package valvadex.agent.asm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class HookingSetTest {
	@Test
	public void parsesClassAndMethodPatterns() {
		// The empty entry between the two commas is skipped. The two patterns on a.b.*Service
		// merge into one set, which leaves two sets.
		List<HookingSet> list = HookingSet.getHookingMethodSet("a.b.*Service.get*, a.b.*Service.run(I)V,,x.Y.*");
		assertEquals(2, list.size());
		HookingSet s = list.get(0);
		assertTrue(s.classMatch.include("a/b/UserService"));
		// get* matches any descriptor; run(I)V matches only that exact descriptor.
		assertTrue(s.isA("getName", "()Ljava/lang/String;"));
		assertTrue(s.isA("run", "(I)V"));
		assertFalse(s.isA("run", "()V"));
		assertTrue(list.get(1).isA("anything", "()V"));
		assertFalse(HookingSet.empty.isA("run", "()V"));

		HashMap<String, HookingSet> m = HookingSet.getHookingClassMethodSet("org.x.Layout.toText");
		// The key is the class name in internal form, with slashes.
		assertTrue(m.get("org/x/Layout").isA("toText", "()V"));
		assertTrue(HookingSet.getHookingClassSet("a.B, c.D").contains("c/D"));

		// "save:DAO" gives save the component DAO; load has no ":" part and gets null.
		HookComponentMap c = HookingSet.getHookComponent("a.b.C.save:DAO,a.b.C.load");
		assertEquals("DAO", c.getMethodMap("a/b/C").getComponent("save", "()V"));
		assertNull(c.getMethodMap("a/b/C").getComponent("load", "()V"));
	}
}
