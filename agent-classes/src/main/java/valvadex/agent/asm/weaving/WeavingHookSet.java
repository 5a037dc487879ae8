/*
 * Static registries of hooked methods, one map for HTTP transactions, one for services and one for
 * profiled methods, each keyed by class name. Each add method stores the method name joined with
 * its descriptor in that class's HookingSet, created on first use.
 */
package valvadex.agent.asm.weaving;

import valvadex.agent.asm.util.HookingSet;
import valvadex.util.StringKeyLinkedMap;

public class WeavingHookSet {

	
	public static StringKeyLinkedMap<HookingSet> http = new StringKeyLinkedMap<HookingSet>() {
		protected HookingSet create(String key) {
			return new HookingSet();
		}
	};

	public static StringKeyLinkedMap<HookingSet> service = new StringKeyLinkedMap<HookingSet>() {
		protected HookingSet create(String key) {
			return new HookingSet();
		}
	};

	public static StringKeyLinkedMap<HookingSet> method = new StringKeyLinkedMap<HookingSet>() {
		protected HookingSet create(String key) {
			return new HookingSet();
		}
	};

	/**
	 * The entry is name plus descriptor, for example run()V, so overloads stay apart.
	 */
	public static void addProfile(String class1, String method1,String desc) {
		HookingSet set = method.intern(class1);
		set.add(method1+desc);
	}
	public static void addHttpTx(String class1, String method1,String desc) {
		HookingSet set = http.intern(class1);
		set.add(method1+desc);
	}public static void addServiceTx(String class1, String method1,String desc) {
		HookingSet set = service.intern(class1);
		set.add(method1+desc);
	}

}
