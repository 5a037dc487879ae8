package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.control.profile.DynaHook;
import valvadex.agent.control.profile.DynaMethodProfile;
import valvadex.agent.control.profile.DynaMode;
import valvadex.agent.control.profile.DynaProfileControl;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Argument and return capture chosen by command 110: a class in capArgProfile gets
 * TraceMain.capArgs at the entry of the listed methods (all when none is listed), one in
 * capReturnProfile TraceMain.capReturn before each return. As in MethodASM, a hook ready to redefine
 * becomes instrumented and one ready to reset is left out.
 */
public class CaptureASM extends IASM implements Opcodes {
	/**
	 * Reserves no classes; the two profiles decide for each class inside transform.
	 */
	public void reserved(ReservedSet classSet) {
	}

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		String name = className.replace('/', '.');
		// Both lookups run before the early return, so each one updates its own hook's stat even
		// when the other finds nothing.
		final HookingSet args = methods(DynaProfileControl.capArgProfile, name);
		final HookingSet rtns = methods(DynaProfileControl.capReturnProfile, name);
		if (args == null && rtns == null)
			return cv;
		Logger.println("BCI", "capture " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Abstract and native methods have no body to add calls to.
				if (mv == null || AsmUtil.isSpecial(name) || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0)
					return mv;
				String start = args != null && args.isA(name, desc) ? "capArgs" : null;
				String end = rtns != null && rtns.isA(name, desc) ? "capReturn" : null;
				if (start == null && end == null)
					return mv;
				return new TraceHelperExtMV(access, desc, mv, className, name, start, end);
			}
		};
	}

	private static HookingSet methods(DynaMethodProfile profile, String className) {
		DynaHook h = profile.getDyna(className);
		if (h == null)
			return null;
		// A hook waiting for reset is set back to NONE and gets no capture, so the class is
		// transformed without it this time.
		if (h.stat == DynaMode.READY_TO_RESET) {
			h.stat = DynaMode.NONE;
			return null;
		}
		// Any other stat, NONE included, becomes INSTRUMENTED whenever a hook exists.
		h.stat = DynaMode.INSTRUMENTED;
		return h.method == null || h.method.size() == 0 ? new HookingSet().setAll() : new HookingSet().addList(h.method);
	}
}
