/*
 * Class visitor that passes each method accepted by the matched HookingSet to AsyncWrapSubTxMV,
 * logging each wrapped method. Methods the set rejects, and those AsmUtil.isSpecial flags, keep
 * the next visitor's method visitor untouched.
 */
package valvadex.agent.asm.etc;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

class AsyncWrapSubTxCV extends ClassVisitor implements Opcodes {
	public String className;
	private HookingSet mset;
	private String asyncClass;
	private StringLinkedSet point;
	public AsyncWrapSubTxCV(ClassVisitor cv, String asyncClass, HookingSet mset, String className
			, StringLinkedSet point) {
		super(IASM.API, cv);
		this.asyncClass = asyncClass;
		this.mset = mset;
		// The slash-form name is turned into dotted form and then cut at the last dot by
		// StringUtil.cutLastString; the result is used only in the log message.
		this.className = StringUtil.cutLastString(className.replace('/', '.'), '.');
		this.point = point;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// If the next visitor returns null, the method is being dropped, so there is nothing to
		// wrap.
		if (mv != null) {
			if (!mset.isA(name, desc)) {
				return mv;
			}
			if (AsmUtil.isSpecial(name)) {
				return mv;
			}
			Logger.println("BCI", "wrap-runnable " + className + "#" + name
			+ " point: " + ConfHook.hook_async_runnable_point);
			return new AsyncWrapSubTxMV(access, desc, mv, asyncClass, point);
		}
		return mv;
	}

}
