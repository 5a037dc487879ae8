/*
 * Builds a small class with ASM, sample/Job, with work returning x + 1 and fail throwing. It runs
 * that class through the shared AgentTransformer with a MethodASM under a hook pattern. It then
 * defines the woven bytes in a private loader and calls both methods inside a started transaction.
 * The assertions check that results and exceptions pass through unchanged and that each call left
 * one step hashed from its class, name and descriptor. A second case checks that an unmatched
 * class, and the agent's own class even when matched, come back as null.
 */
package valvadex.agent;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.MethodASM;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;

public class AgentTransformerTest implements Opcodes {
	/**
	 * A singleton, so its asms list outlives each test; clear undoes what a test added.
	 */
	private final AgentTransformer at = AgentTransformer.getInstance();

	@After
	public void clear() {
		// Without this, a MethodASM added here would stay registered into the next test.
		at.asms.clear();
		ConfHook.hook_method_patterns = "";
	}

	/** sample/Job: public int work(int x) { return x + 1; } and public void fail() { throw new IllegalStateException(); } */
	private static byte[] job() {
		// ASM recomputes frames and maxima here, so the visitMaxs(0, 0) calls are placeholders;
		// V1_8 classes need stack map frames.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
		cw.visit(V1_8, ACC_PUBLIC, "sample/Job", null, "java/lang/Object", null);
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 0);
		mv = cw.visitMethod(ACC_PUBLIC, "work", "(I)I", null, null);
		mv.visitVarInsn(ILOAD, 1);
		mv.visitInsn(ICONST_1);
		mv.visitInsn(IADD);
		mv.visitInsn(IRETURN);
		mv.visitMaxs(0, 0);
		mv = cw.visitMethod(ACC_PUBLIC, "fail", "()V", null, null);
		mv.visitTypeInsn(NEW, "java/lang/IllegalStateException");
		mv.visitInsn(DUP);
		mv.visitMethodInsn(INVOKESPECIAL, "java/lang/IllegalStateException", "<init>", "()V", false);
		mv.visitInsn(ATHROW);
		mv.visitMaxs(0, 0);
		cw.visitEnd();
		return cw.toByteArray();
	}

	/**
	 * Parent is the test's loader so references the weaving adds to agent classes resolve; define
	 * exposes the protected defineClass.
	 */
	static class Loader extends ClassLoader {
		Loader() {
			super(AgentTransformerTest.class.getClassLoader());
		}

		Class<?> define(String name, byte[] b) {
			return defineClass(name, b, 0, b.length);
		}
	}

	@Test
	public void methodHookWovenAndRun() throws Exception {
		ConfHook.hook_method_patterns = "sample.Job.*";
		at.asms.add(new MethodASM());
		Loader loader = new Loader();
		byte[] out = at.transform(loader, "sample/Job", null, null, job());
		assertNotNull(out);

		Class<?> c = loader.define("sample.Job", out);
		Object job = c.newInstance();
		// The transaction starts before the woven calls so the steps they record land in
		// ctx.profile, which is read below.
		TraceContext ctx = TxTrace.startTx("AgentTransformerTest");
		assertEquals(8, c.getMethod("work", int.class).invoke(job, 7));
		Method fail = c.getMethod("fail");
		try {
			fail.invoke(job);
			// Reached only if the woven fail returned normally instead of letting its exception
			// through.
			fail("rethrown");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
		Step[] steps = ctx.profile.getSteps();
		TxTrace.endTx(ctx, null);
		// Only work and fail count; <init> adds no step.
		assertEquals(2, ctx.method_count);
		// The hash key is the dotted class name, the method name and its JVM descriptor.
		assertEquals(HashUtil.hash("sample.Job.work(I)I"), ((MethodStepX) steps[0]).hash);
		assertEquals(HashUtil.hash("sample.Job.fail()V"), ((MethodStepX) steps[1]).hash);
	}

	@Test
	public void agentClassesAndUnmatchedClassesGiveNull() throws Exception {
		// The agent's own package is listed on purpose, so the null below shows agent classes are
		// refused even when matched.
		ConfHook.hook_method_patterns = "sample.Job.*,valvadex.agent.*.*";
		at.asms.add(new MethodASM());
		// sample/Other matches no pattern; null means the bytes are left unchanged, as
		// ClassFileTransformer defines.
		assertNull(at.transform(null, "sample/Other", null, null, job()));
		InputStream in = ClassDesc.class.getResourceAsStream("ClassDesc.class");
		assertNull(at.transform(null, "valvadex/agent/ClassDesc", null, null, FileUtil.readAll(in)));
		in.close();
	}
}
