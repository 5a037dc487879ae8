/*
 * Stores, per class internal name, a MethodComponentMap that maps method keys to component names.
 * putMethod creates the per-class map on first use. Lookups go through getMethodMap and then
 * getComponent, where a key is either a bare method name or a name followed by its descriptor.
 */
package valvadex.agent.asm.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HookComponentMap {

	private final Map map = new HashMap();

	public MethodComponentMap getMethodMap(String classInternalName) {
		return (MethodComponentMap) map.get(classInternalName);
	}

	public void putMethod(String classInternalName, String methodKey, String componentName) {
		MethodComponentMap m = (MethodComponentMap) map.get(classInternalName);
		if (m == null) {
			m = new MethodComponentMap();
			map.put(classInternalName, m);
		}
		m.put(methodKey, componentName);
	}

	public Set getHookedClasses() {
		return map.keySet();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public int size() {
		return map.size();
	}

	public static class MethodComponentMap {
		private final Map map = new HashMap();

		public void put(String method, String component) {
			map.put(method, component);
		}

		public String getComponent(String methodName, String methodDesc) {

			String component = (String) map.get(methodName);

			// A bare-name entry wins over a name-plus-descriptor entry: with keys "run" and
			// "run()V", getComponent("run", "()V") returns the value stored under "run".
			if (component == null) {
				component = (String) map.get(methodName + methodDesc);
			}

			return component;
		}

		public boolean isEmpty() {
			return map.isEmpty();
		}

		public Set keySet() {
			return map.keySet();
		}

		public int size() {
			return map.size();
		}
	}
}
