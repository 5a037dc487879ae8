/*
 * Chooses outgoing-HTTP hook points by looking up a class's internal name in target, then picks
 * one method visitor per class. Socket gets SocketInputMV, the JDK request constructor gets
 * HeadersMV, the JDK client's sendAsync gets SendAsyncMV, and every other selected method gets
 * HttpcMV. Rewriting requires _enable_emb_httpc, and jdk/ classes also need
 * instrumentation_jdkhttpclient_enabled. Each timing visitor keeps the token from its start call
 * in a new local, which its return code and its appended handler both read.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.httpc.ForJdkHttpClient11;
import valvadex.agent.trace.httpc.TraceJdkHttpClient;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Outgoing HTTP calls: the client methods HttpcTraceHelper keys on (by the slash class name) pass
 * through TraceHttpc.startHttpc/endHttpc; the JDK 11 client's send also through
 * ForJdkHttpClient11.enterSend/exitSend, its sendAsync through TraceJdkHttpClient, and the request
 * headers it copies through ForJdkHttpClient11.injectHeaders; Socket.getInputStream through
 * SocketInputMV.
 */
public class HttpcASM extends IASM implements Opcodes {
	static final String JDK_CLIENT = "jdk/internal/net/http/HttpClientImpl";
	static final String JDK_REQUEST = "jdk/internal/net/http/HttpRequestImpl";
	static final String SOCKET = "java/net/Socket";
	static final String SEND_ASYNC = "sendAsync(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;)Ljava/util/concurrent/CompletableFuture;";

	/**
	 * Maps an internal class name to the methods to hook. It is filled only in the constructor and
	 * only read afterwards. Entries give a method either with its descriptor or by name alone.
	 */
	private final Map<String, HookingSet> target = new HashMap<String, HookingSet>();

	public HttpcASM() {
		AsmUtil.add(target, "sun/net/www/protocol/http/HttpURLConnection", "connect()V");
		AsmUtil.add(target, "sun/net/www/protocol/http/HttpURLConnection", "getOutputStream()Ljava/io/OutputStream;");
		AsmUtil.add(target, "sun/net/www/protocol/http/HttpURLConnection", "getInputStream()Ljava/io/InputStream;");
		AsmUtil.add(target, "org/apache/http/impl/client/InternalHttpClient", "doExecute");
		AsmUtil.add(target, "org/apache/http/impl/client/MinimalHttpClient", "doExecute");
		AsmUtil.add(target, "org/apache/hc/client5/http/impl/classic/InternalHttpClient", "doExecute");
		AsmUtil.add(target, "org/apache/hc/client5/http/impl/classic/MinimalHttpClient", "doExecute");
		AsmUtil.add(target, JDK_CLIENT, "send(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;)Ljava/net/http/HttpResponse;");
		AsmUtil.add(target, JDK_CLIENT, SEND_ASYNC);
		AsmUtil.add(target, JDK_REQUEST, "<init>(Ljava/net/http/HttpRequest;Ljava/net/ProxySelector;)V");
		AsmUtil.add(target, SOCKET, "getInputStream()Ljava/io/InputStream;");
	}

	/** The JDK classes may be loaded before premain (the others are named too, as they cost nothing). */
	public void reserved(ReservedSet classSet) {
		// Every key is reserved, so the same classes are redefined at boot whichever flags are on
		// later.
		classSet.addClass(target.keySet());
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet methods = target.get(className);
		// A class absent from target, or any class while _enable_emb_httpc is off, keeps its
		// visitor unchanged.
		if (methods == null || !ConfHook._enable_emb_httpc)
			return cv;
		// For example, jdk/internal/net/http/HttpClientImpl needs both flags, while
		// sun/net/www/protocol/http/HttpURLConnection needs only _enable_emb_httpc.
		if (className.startsWith("jdk/") && !ConfInstrumentation.instrumentation_jdkhttpclient_enabled)
			return cv;
		Logger.println("BCI", "httpc " + className);
		return new HttpcCV(cv, className, methods);
	}

	static class HttpcCV extends ClassVisitor {
		private String className;
		private HookingSet methods;

		HttpcCV(ClassVisitor cv, String className, HookingSet methods) {
			super(IASM.API, cv);
			this.className = className;
			this.methods = methods;
		}

		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			if (mv == null || !methods.isA(name, desc) || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0)
				return mv;
			if (SOCKET.equals(className))
				return new SocketInputMV(access, desc, mv);
			if (JDK_REQUEST.equals(className))
				return new HeadersMV(mv);
			// name + desc forms the same string as the SEND_ASYNC key, so only that overload takes
			// this branch.
			if (JDK_CLIENT.equals(className) && SEND_ASYNC.equals(name + desc))
				return new SendAsyncMV(access, desc, mv);
			// send is true only for HttpClientImpl methods still reaching here; sendAsync has
			// already returned above, leaving send.
			return new HttpcMV(access, name, desc, mv, className, JDK_CLIENT.equals(className));
		}
	}

	/** Wraps a call in startHttpc/endHttpc (send also in enterSend/exitSend); a throw reaches endHttpc and goes on. */
	static class HttpcMV extends LocalVariablesSorter implements Opcodes {
		private static final String TRACE = TraceHttpc.class.getName().replace('.', '/');
		private static final String JDK = ForJdkHttpClient11.class.getName().replace('.', '/');
		private static final String START_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";
		private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";

		private String name, desc, className;
		private boolean send;
		private Type returnType;
		/**
		 * Marks where the guarded range starts, after the start call and the store of its token.
		 */
		private Label start = new Label();
		private int statIdx;

		HttpcMV(int access, String name, String desc, MethodVisitor mv, String className, boolean send) {
			super(IASM.API, access, desc, mv);
			this.name = name;
			this.desc = desc;
			this.className = className;
			this.send = send;
			this.returnType = Type.getReturnType(desc);
		}

		public void visitCode() {
			// enterSend runs before startHttpc, and exitSend after endHttpc in end(), so the JDK
			// hooks enclose the whole httpc step.
			if (send)
				mv.visitMethodInsn(INVOKESTATIC, JDK, "enterSend", "()V", false);
			AsmUtil.PUSH(mv, className);
			AsmUtil.PUSH(mv, name);
			AsmUtil.PUSH(mv, desc);
			mv.visitVarInsn(ALOAD, 0);
			// The method's arguments fill the trailing Object[] parameter of START_SIGNATURE,
			// after the class, method, descriptor and this.
			AsmUtil.PUSHARGS(mv, Type.getArgumentTypes(desc), false);
			mv.visitMethodInsn(INVOKESTATIC, TRACE, "startHttpc", START_SIGNATURE, false);
			statIdx = newLocal(Type.getType(Object.class));
			mv.visitVarInsn(ASTORE, statIdx);
			mv.visitLabel(start);
			mv.visitCode();
		}

		/**
		 * Callers must have pushed stat, the return value and the Throwable, in END_SIGNATURE
		 * order, before calling this.
		 */
		private void end() {
			mv.visitMethodInsn(INVOKESTATIC, TRACE, "endHttpc", END_SIGNATURE, false);
			if (send)
				mv.visitMethodInsn(INVOKESTATIC, JDK, "exitSend", "()V", false);
		}

		public void visitInsn(int opcode) {
			// IRETURN through RETURN is a contiguous opcode range covering all six return
			// instructions.
			if (opcode >= IRETURN && opcode <= RETURN) {
				// Each return instruction gets its own new local; a method with three returns adds
				// three.
				int rtnIdx = newLocal(Type.getType(Object.class));
				if (opcode == RETURN) {
					AsmUtil.PUSHNULL(mv);
				} else {
					// Long and double values take two stack slots, so DUP2 copies them. The copy
					// is boxed for endHttpc, and the original stays for the return; for example a
					// long is copied with DUP2 and boxed to a Long.
					mv.visitInsn(returnType.getSize() == 2 ? DUP2 : DUP);
					AsmUtil.box(mv, returnType);
				}
				mv.visitVarInsn(ASTORE, rtnIdx);
				mv.visitVarInsn(ALOAD, statIdx);
				mv.visitVarInsn(ALOAD, rtnIdx);
				AsmUtil.PUSHNULL(mv);
				end();
			}
			mv.visitInsn(opcode);
		}

		public void visitMaxs(int maxStack, int maxLocals) {
			Label handler = new Label();
			// Registered after the method's own try-catch blocks have been visited, so it comes
			// last in the exception table and the original handlers match first.
			mv.visitTryCatchBlock(start, handler, handler, null);
			mv.visitLabel(handler);
			int errIdx = newLocal(Type.getType(Throwable.class));
			mv.visitVarInsn(ASTORE, errIdx);
			mv.visitVarInsn(ALOAD, statIdx);
			AsmUtil.PUSHNULL(mv);
			mv.visitVarInsn(ALOAD, errIdx);
			end();
			// The saved exception is reloaded and rethrown, so callers still see the original
			// throwable after endHttpc.
			mv.visitVarInsn(ALOAD, errIdx);
			mv.visitInsn(ATHROW);
			mv.visitMaxs(maxStack + 8, maxLocals + 3);
		}
	}

	/** sendAsync: TraceJdkHttpClient opens the step, and endSendAsync hands back the future that closes it. */
	static class SendAsyncMV extends LocalVariablesSorter implements Opcodes {
		private static final String TRACE = TraceJdkHttpClient.class.getName().replace('.', '/');
		private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
		private Label start = new Label();
		/**
		 * Holds the startSendAsync token; it is read at each ARETURN and in the handler.
		 */
		private int ctxIdx;

		SendAsyncMV(int access, String desc, MethodVisitor mv) {
			super(IASM.API, access, desc, mv);
		}

		public void visitCode() {
			// Local 1 is the HttpRequest argument, so the call is startSendAsync(this, request).
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitMethodInsn(INVOKESTATIC, TRACE, "startSendAsync", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
			ctxIdx = newLocal(Type.getType(Object.class));
			mv.visitVarInsn(ASTORE, ctxIdx);
			mv.visitLabel(start);
			mv.visitCode();
		}

		public void visitInsn(int opcode) {
			if (opcode == ARETURN) {
				// With the future on the stack, ALOAD and SWAP give ctx, future, and ALOAD 0 then
				// forms endSendAsync(ctx, future, this). The future it returns is cast back and
				// returned in place of the original.
				mv.visitVarInsn(ALOAD, ctxIdx);
				mv.visitInsn(SWAP);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKESTATIC, TRACE, "endSendAsync", END_SIGNATURE, false);
				mv.visitTypeInsn(CHECKCAST, "java/util/concurrent/CompletableFuture");
			}
			mv.visitInsn(opcode);
		}

		public void visitMaxs(int maxStack, int maxLocals) {
			Label handler = new Label();
			mv.visitTryCatchBlock(start, handler, handler, null);
			mv.visitLabel(handler);
			// The caught exception stays beneath these pushes. endSendAsync(ctx, null, this) is
			// called, its result is popped, and the throwable is left for ATHROW.
			mv.visitVarInsn(ALOAD, ctxIdx);
			AsmUtil.PUSHNULL(mv);
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, TRACE, "endSendAsync", END_SIGNATURE, false);
			mv.visitInsn(POP);
			mv.visitInsn(ATHROW);
			mv.visitMaxs(maxStack + 4, maxLocals + 1);
		}
	}

	/** The user headers the JDK request keeps pass through injectHeaders, which adds the caller headers. */
	static class HeadersMV extends MethodVisitor implements Opcodes {
		HeadersMV(MethodVisitor mv) {
			super(IASM.API, mv);
		}

		public void visitFieldInsn(int opcode, String owner, String name, String desc) {
			// Only the request constructor gets this visitor, and only the PUTFIELD to userHeaders
			// changes: the value about to be stored is first passed through injectHeaders.
			if (opcode == PUTFIELD && JDK_REQUEST.equals(owner) && "userHeaders".equals(name)) {
				mv.visitMethodInsn(INVOKESTATIC, ForJdkHttpClient11.class.getName().replace('.', '/'), "injectHeaders",
						"(Ljava/lang/Object;)Ljava/lang/Object;", false);
				// The L and ; of the field descriptor are stripped to get the internal name for
				// the cast; for example "La/b/C;" becomes "a/b/C".
				mv.visitTypeInsn(CHECKCAST, desc.substring(1, desc.length() - 1));
			}
			super.visitFieldInsn(opcode, owner, name, desc);
		}
	}
}
