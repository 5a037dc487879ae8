/*
 * Wraps each loaded class whose name matches one of the configured pattern sets in an
 * AsyncWrapSubTxCV, carrying the first matching set, the async type and the call-site list; other
 * classes pass through unchanged. reserved hands the same pattern sets to the ReservedSet.
 */
package valvadex.agent.asm.etc;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.StringLinkedSet;

public class AsyncWrapSubTxASM extends IASM implements Opcodes {
	private List<HookingSet> target;
	private String asyncClass;
	private StringLinkedSet point;

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		for (int i = 0; i < target.size(); i++) {
			HookingSet mset = target.get(i);
			if (mset.classMatch.include(className))
				return new AsyncWrapSubTxCV(cv, asyncClass, mset, className, point);
		}
		return cv;
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public AsyncWrapSubTxASM(String asyncClass, String targetPatterns, StringLinkedSet point) {
		this.asyncClass = asyncClass;
		this.target = HookingSet.getHookingMethodSet(targetPatterns);
		// A null call-site list becomes an empty set, so the method visitor's contains check needs
		// no null test and matches nothing.
		this.point = point != null ? point : new StringLinkedSet();
	}
}
