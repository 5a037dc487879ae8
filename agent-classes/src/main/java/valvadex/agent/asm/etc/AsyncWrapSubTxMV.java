/*
 * Rewrites calls inside a matched method. Before a static, virtual or interface call whose last
 * parameter is the async type and whose owner-and-method key is in the point set, it inserts a
 * static call to CompletableFutureTrace.trace. That call takes and returns the async type, so it
 * replaces the argument on top of the stack before the original call consumes it.
 */
package valvadex.agent.asm.etc;

import valvadex.agent.asm.IASM;
import valvadex.agent.trace.CompletableFutureTrace;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

class AsyncWrapSubTxMV extends LocalVariablesSorter implements Opcodes {
	private final static String CLASS = CompletableFutureTrace.class.getName().replace('.', '/');
	private final static String WRAP_METHOD = "trace";
	private String WRAP_SIGNATURE;
	private StringLinkedSet point;
	private String checkSig;
	
	public AsyncWrapSubTxMV(int access, String desc, MethodVisitor mv, String asyncClass
			, StringLinkedSet point) {
		super(IASM.API, access, desc, mv);
		// asyncClass is a type descriptor, e.g. "Ljava/lang/Runnable;" gives
		// "(Ljava/lang/Runnable;)Ljava/lang/Runnable;", so trace leaves the stack shape unchanged.
		this.WRAP_SIGNATURE = "(" + asyncClass + ")" + asyncClass;
		this.point = point;
		// Finding the async descriptor directly before ')' means it is the call's last parameter,
		// which is exactly the value on top of the operand stack at the call.
		this.checkSig = asyncClass + ")";
	}
	
	@Override
	public void visitMethodInsn(int opcode, String owner, String methodName, String descriptor, boolean isInterface) {
		// Only static, virtual and interface calls are checked; special calls pass unchanged.
		if (opcode == INVOKESTATIC || opcode == INVOKEVIRTUAL || opcode == INVOKEINTERFACE) {
			if (descriptor.indexOf(checkSig) >= 0) {
				String ownerSimpleName = StringUtil.cutLastString(owner, '/');
				// The point set is keyed by the cut owner name, a dot and the invoked method name.
				if (point.contains(ownerSimpleName + "." + methodName)) {
		            mv.visitMethodInsn(INVOKESTATIC, CLASS, WRAP_METHOD, WRAP_SIGNATURE, false);
				}
			}
		}
        // The original call is always emitted, after any inserted trace call.
        mv.visitMethodInsn(opcode, owner, methodName, descriptor, isInterface);

	}
	
}
