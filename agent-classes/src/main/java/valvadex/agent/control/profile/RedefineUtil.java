/*
 * Redefines the loaded classes named in a set from their current byte code, all in one
 * Instrumentation.redefineClasses call.
 */
package valvadex.agent.control.profile;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.util.ClassUtil;
import valvadex.util.StringLinkedSet;

/**
 * 클래스의 재정의 요청을 처리함
 */
class RedefineUtil {

	/**
	 * Names are matched with Class.getName, so they must be dotted. A class without byte code
	 * throws before any redefinition, which leaves the whole batch unchanged. Returns null after
	 * redefining and the empty list when no loaded class matched.
	 */
	static List<ClassDefinition> redefine(StringLinkedSet classNameSet)
			throws ClassNotFoundException, UnmodifiableClassException {
		List<ClassDefinition> classDefList = new ArrayList<ClassDefinition>();
		Class<?> c[] = JavaAgent.instrumentation.getAllLoadedClasses();
		Class<?> lastClass = null;
		for (int i = 0; i < c.length; i++) {
			if (classNameSet.contains(c[i].getName())) {
				byte[] body = ClassUtil.getByteCode(c[i]);
				if (body == null) {
					throw new RuntimeException("The Classbody is not found: " + c[i].getName());
				}
				lastClass = c[i];
				classDefList.add(new ClassDefinition(c[i], body));
			}
		}
		if (classDefList.size() > 0) {
			redefine(classDefList);
			// lastClass is the last match in getAllLoadedClasses order and is logged with the
			// batch size.
			Logger.println("A106", 10, "Redefine Class : " + lastClass + "+" + classDefList.size());
			return null;
		} else {
			return classDefList;
		}
	}

	/**
	 * Does nothing for an empty list; exceptions from redefineClasses pass to the caller.
	 */
	static void redefine(List<ClassDefinition> classSubSet) throws ClassNotFoundException, UnmodifiableClassException {
		if (classSubSet.size() > 0) {
			ClassDefinition[] cd = classSubSet.toArray(new ClassDefinition[classSubSet.size()]);
			JavaAgent.instrumentation.redefineClasses(cd);
		}
	}
}
