package valvadex.stub;

import static org.junit.Assert.*;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import valvadex.agent.conf.ConfTrace;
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

		Class<?> define(String name, byte[] b) {
			return defineClass(name, b, 0, b.length);
		}
	}

	/** The example class made concrete, defined (and so rewritten) in a new loader. */
	static Object create(String name) throws Exception {
		InputStream in = HttpBodyTest.class.getResourceAsStream("/" + name.replace('.', '/') + ".class");
		ClassWriter cw = new ClassWriter(0);
		new ClassReader(FileUtil.readAll(in)).accept(new ClassVisitor(Opcodes.ASM9, cw) {
			public void visit(int v, int access, String name, String sig, String sup, String[] itf) {
				super.visit(v, access & ~Opcodes.ACC_ABSTRACT, name, sig, sup, itf);
			}
		}, 0);
		in.close();
		return new Loader().define(name, cw.toByteArray()).newInstance();
	}

	static MessageStep step(ProfileCollector profile, String name) {
		MessageStep step = null;
		for (Step s : profile.getSteps())
			if (s instanceof MessageStep && ((MessageStep) s).hash == HashUtil.hash(name))
				step = (MessageStep) s;
		assertNotNull("the profile holds " + name, step);
		return step;
	}

	@Test
	public void aRequestBodyReadIsAStep() throws Exception {
		HttpServletRequest req = (HttpServletRequest) create("example.BodyRequest");

		TraceCtx ctx = Trace.start("/body");
		ProfileCollector profile = ctx.ctx.profile;
		String body = new String(FileUtil.readAll(req.getInputStream()), "UTF-8");
		Trace.end(ctx, null);
		assertEquals("{\"id\":7}", body);
		assertEquals(body, step(profile, HttpBodyConstants.STEP_REQUEST_BODY).desc);
	}

	/** A servlet may ask for the writer again: what it writes through either is the response body. */
	@Test
	public void aResponseWrittenThroughTwoGetWriterCallsIsOneBody() throws Exception {
		ConfTrace.trace_http_response_body_step_enabled = true;
		HttpServletResponse res = (HttpServletResponse) create("example.BodyResponse");

		TraceCtx ctx = Trace.start("/body-out");
		ProfileCollector profile = ctx.ctx.profile;
		res.getWriter().print("{\"a\":");
		res.getWriter().print("1}");
		Trace.end(ctx, null);
		assertEquals("{\"a\":1}", step(profile, HttpBodyConstants.STEP_RESPONSE_BODY).desc);
	}
}
