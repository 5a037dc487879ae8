/*
 * Rewrites java.lang.VirtualThread so its lifecycle methods call static hooks in
 * VirtualThreadAdvice: the constructor captures the parent context, the mount-side method
 * reattaches it, the unmount-side method detaches it, and the completion method ends the child
 * context. The running Java major version, read once at class load, decides which method names are
 * matched. visitMethod picks an adapter per method, and each adapter injects one INVOKESTATIC at
 * entry, after the super constructor call, or before each void return.
 */
package valvadex.agent.instrumentation.virtualthread;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * ASM ClassVisitor for java.lang.VirtualThread.
 *
 * Java 버전별 대상 메서드:
 *   Java 19~21: <init>, switchToVirtualThread, switchToCarrierThread, afterTerminate
 *   Java 22+:   <init>, mount, unmount, afterDone
 */
class VirtualThreadClassVisitor extends ClassVisitor implements Opcodes {

	/**
	 * Internal name with slashes, as required for the owner operand of INVOKESTATIC.
	 */
	private static final String ADVICE_CLASS =
			"valvadex/agent/instrumentation/virtualthread/VirtualThreadAdvice";

	/**
	 * Fixed once when the class loads, so every VirtualThread method visited uses the same branch.
	 */
	private static final boolean USE_MOUNT_UNMOUNT = javaMajorVersion() >= 22;

	/**
	 * Examples: "1.8.0_292" has a "1." prefix and yields 8; "21.0.2" yields 21; "22" has no dot
	 * and parses whole to 22. Unparsable text yields 0, which selects the older method names.
	 */
	private static int javaMajorVersion() {
		String v = System.getProperty("java.version", "0");
		try {
			if (v.startsWith("1.")) {
				return Integer.parseInt(v.substring(2, v.indexOf('.', 2)));
			}
			int dot = v.indexOf('.');
			return Integer.parseInt(dot < 0 ? v : v.substring(0, dot));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public VirtualThreadClassVisitor(ClassVisitor cv) {
		super(IASM.API, cv);
		if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
			Logger.println("VThread", "VirtualThreadClassVisitor: USE_MOUNT_UNMOUNT="
					+ USE_MOUNT_UNMOUNT
					+ " java.version=" + System.getProperty("java.version"));
		}
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// A null visitor means the downstream visitor dropped this method, so there is nothing to
		// wrap.
		if (mv == null) {
			return null;
		}

		if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
			Logger.println("VThread", "visitMethod: " + name + " " + desc);
		}

		// Any constructor overload is wrapped, whatever its descriptor.
		if ("<init>".equals(name)) {
			return new InitAdapter(mv);
		}

		if (USE_MOUNT_UNMOUNT) {
			// Java 22+: mount/unmount/afterDone lifecycle 방식
			if ("mount".equals(name) && "()V".equals(desc)) {
				return new MountAdapter(mv);
			} else if ("unmount".equals(name) && "()V".equals(desc)) {
				return new UnmountAdapter(mv);
			} else if ("afterDone".equals(name) && "()V".equals(desc)) {
				return new AfterDoneAdapter(mv);
			}
		} else {
			// Java 19~21: switch 메서드에서 propagation ON/OFF 제어
			if ("switchToVirtualThread".equals(name)
					&& "(Ljava/lang/VirtualThread;)V".equals(desc)) {
				// 진입 시 propagation 활성화 + context 재연결
				return new SwitchToVirtualAdapter(mv);
			} else if ("switchToCarrierThread".equals(name)
					&& "()V".equals(desc)) {
				// 반환 직전 detach + propagation 비활성화
				return new SwitchToCarrierAdapter(mv);
			} else if ("afterTerminate".equals(name)
					&& "()V".equals(desc)) {
				// child context 종료
				return new AfterDoneAdapter(mv);
			}
		}

		return mv;
	}

	// ── <init> ──────────────────────────────────────────────────────────────

	/**
	 * 첫 번째 <init> 호출(super 생성자) 직후 captureContext(this) 삽입.
	 */
	private static class InitAdapter extends MethodVisitor {
		private boolean superCtorSeen = false;

		InitAdapter(MethodVisitor mv) {
			super(IASM.API, mv);
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name,
				String desc, boolean itf) {
			mv.visitMethodInsn(opcode, owner, name, desc, itf);
			// The flag limits injection to the first constructor call in the body, which is taken
			// to be the super constructor call. Loading this before that call would use an
			// uninitialized object and fail verification. The hook also calls getId() on the
			// thread.
			if (!superCtorSeen && opcode == INVOKESPECIAL && "<init>".equals(name)) {
				superCtorSeen = true;
				// Pushes this, the new VirtualThread, as the Thread argument that captureContext
				// expects.
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS,
						"captureContext", "(Ljava/lang/Thread;)V", false);
			}
		}
	}

	// ── Java 19~21: switchToVirtualThread ───────────────────────────────────

	/**
	 * switchToVirtualThread() 진입 시 onSwitchToVirtual() 삽입.
	 * propagation 활성화 → reattachContext() 호출.
	 */
	private static class SwitchToVirtualAdapter extends MethodVisitor {
		SwitchToVirtualAdapter(MethodVisitor mv) {
			super(IASM.API, mv);
		}

		@Override
		public void visitCode() {
			mv.visitCode();
			// Injected at entry, so propagation is enabled before any of the method's own
			// instructions run.
			mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS,
					"onSwitchToVirtual", "()V", false);
		}
	}

	// ── Java 19~21: switchToCarrierThread ───────────────────────────────────

	/**
	 * switchToCarrierThread() 반환 직전 onSwitchToCarrier() 삽입.
	 * detachContext() + propagation 비활성화.
	 */
	private static class SwitchToCarrierAdapter extends MethodVisitor {
		SwitchToCarrierAdapter(MethodVisitor mv) {
			super(IASM.API, mv);
		}

		@Override
		public void visitInsn(int opcode) {
			// RETURN is the void return opcode; the hook is inserted before each one, so every
			// normal exit runs it, but an exit by a thrown exception does not.
			if (opcode == RETURN) {
				mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS,
						"onSwitchToCarrier", "()V", false);
			}
			mv.visitInsn(opcode);
		}
	}

	// ── Java 22+: mount ──────────────────────────────────────────────────────

	/**
	 * mount() 반환 직전 onSwitchToVirtual() 삽입.
	 * Java 19~21 switchToVirtualThread와 동일 역할.
	 */
	private static class MountAdapter extends MethodVisitor {
		MountAdapter(MethodVisitor mv) {
			super(IASM.API, mv);
		}

		@Override
		public void visitInsn(int opcode) {
			// Running at the return rather than at entry means the hook sees the state after
			// mount's body has completed.
			if (opcode == RETURN) {
				mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS,
						"onSwitchToVirtual", "()V", false);
			}
			mv.visitInsn(opcode);
		}
	}

	// ── Java 22+: unmount ────────────────────────────────────────────────────

	/**
	 * unmount() 시작(visitCode) 시 onSwitchToCarrier() 삽입.
	 * Java 19~21 switchToCarrierThread와 동일 역할.
	 */
	private static class UnmountAdapter extends MethodVisitor {
		UnmountAdapter(MethodVisitor mv) {
			super(IASM.API, mv);
		}

		@Override
		public void visitCode() {
			mv.visitCode();
			// At entry, so the context is detached before the rest of unmount executes.
			mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS,
					"onSwitchToCarrier", "()V", false);
		}
	}

	// ── Java 19~21 / Java 22+: afterTerminate / afterDone ────────────────────

	/**
	 * 메서드 시작(visitCode) 시 VirtualThreadAdvice.afterDone(this) 삽입.
	 * Java 19~21: afterTerminate()
	 * Java 22+:   afterDone()
	 */
	private static class AfterDoneAdapter extends MethodVisitor {
		AfterDoneAdapter(MethodVisitor mv) {
			super(IASM.API, mv);
		}

		@Override
		public void visitCode() {
			mv.visitCode();
			// Passes the VirtualThread itself, since afterDone looks up the stored state by that
			// thread's id.
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS,
					"afterDone", "(Ljava/lang/Thread;)V", false);
		}
	}
}
