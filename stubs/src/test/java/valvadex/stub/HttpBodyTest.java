package valvadex.stub;

import static org.junit.Assert.*;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import valvadex.agent.trace.ProfileCollector;
import valvadex.agent.trace.body.HttpBodyConstants;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.v1.Trace;
import valvadex.v1.TraceCtx;

/**
 * Under -javaagent with trace_http_body_enabled (surefire argLine): a javax request class is rewritten as it is
 * defined, the helpers of /valvadex.tracer.http.jar are injected into its loader, and the body read in a
 * transaction becomes its request-body step.
 */
public class HttpBodyTest {
	static class Loader extends ClassLoader {
		Loader() {
			super(HttpBodyTest.class.getClassLoader());
		}

		Class<?> define(byte[] b) {
			return defineClass("example.BodyRequest", b, 0, b.length);
		}
	}

	@Test
	public void aRequestBodyReadIsAStep() throws Exception {
		InputStream in = getClass().getResourceAsStream("/example/BodyRequest.class");
		ClassWriter cw = new ClassWriter(0);
		new ClassReader(FileUtil.readAll(in)).accept(new ClassVisitor(Opcodes.ASM9, cw) {
			public void visit(int v, int access, String name, String sig, String sup, String[] itf) {
				super.visit(v, access & ~Opcodes.ACC_ABSTRACT, name, sig, sup, itf);
			}
		}, 0);
		in.close();
		HttpServletRequest req = (HttpServletRequest) new Loader().define(cw.toByteArray()).newInstance();

		TraceCtx ctx = Trace.start("/body");
		ProfileCollector profile = ctx.ctx.profile;
		String body = new String(FileUtil.readAll(req.getInputStream()), "UTF-8");
		Trace.end(ctx, null);
		assertEquals("{\"id\":7}", body);
		MessageStep step = null;
		for (Step s : profile.getSteps())
			if (s instanceof MessageStep && ((MessageStep) s).hash == HashUtil.hash(HttpBodyConstants.STEP_REQUEST_BODY))
				step = (MessageStep) s;
		assertNotNull("the profile holds the request body", step);
		assertEquals(body, step.desc);
	}
}
