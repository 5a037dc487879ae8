/*
 * Picks out classes that declare the javax servlet request or response interface and hands them to
 * a request or response class visitor. Nothing is done when body tracing is off, or when the class
 * is a servlet wrapper or directly extends one. Before a visitor is returned, helper classes read
 * once from a jar bundled in the agent are defined in the loader from AgentTransformer.hookingCtx.
 * This happens at most once per successful loader, and only if that loader can load
 * javax.servlet.ReadListener.
 */
package valvadex.agent.instrumentation.httpbody.javax;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.weaving.AddNewClass;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.instrumentation.httpbody.javax.visitor.HttpBodyJavaxRequestCV;
import valvadex.agent.instrumentation.httpbody.javax.visitor.HttpBodyJavaxResponseCV;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.util.FileUtil;
import valvadex.util.LinkedSet;

public class HttpBodyJavaxInstrumentation extends IASM {

    private static final String JAVAX_HTTP_SERVLET_REQUEST = "javax/servlet/http/HttpServletRequest";
    private static final String JAVAX_HTTP_SERVLET_RESPONSE = "javax/servlet/http/HttpServletResponse";
    private static final String JAVAX_HTTP_SERVLET_REQUEST_WRAPPER = "javax/servlet/http/HttpServletRequestWrapper";
    private static final String JAVAX_HTTP_SERVLET_RESPONSE_WRAPPER = "javax/servlet/http/HttpServletResponseWrapper";

    /**
     * Internal names of the helpers to keep from the bundled jar; every other entry is ignored.
     */
    private static final String[] HELPER_CLASSES = {
            "valvadex/xtra/http/body/HttpBodyCapture",
            "valvadex/xtra/http/body/ServletInputStreamWrapper",
            "valvadex/xtra/http/body/ServletOutputStreamWrapper",
            "valvadex/xtra/http/body/BufferedReaderWrapper",
            "valvadex/xtra/http/body/PrintWriterWrapper",
    };

    /**
     * Filled once by getHelperBytes, keyed by dotted class name with class file bytes as values.
     */
    private static Map helperBytes;
    /**
     * Identity hashes of loaders that already received the helpers, capped at 50 entries by
     * setMax.
     */
    private static LinkedSet injectedLoaders = new LinkedSet().setMax(50);

    @Override
    public void reserved(ReservedSet classSet) {
        classSet.addInterface(JAVAX_HTTP_SERVLET_REQUEST);
        classSet.addInterface(JAVAX_HTTP_SERVLET_RESPONSE);
    }

    @Override
    public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
        if (!ConfTrace.trace_http_body_enabled)
            return cv;
        if (classDesc.interfaces == null)
            return cv;
        // skip the servlet wrapper classes and their direct subclasses
        if (JAVAX_HTTP_SERVLET_REQUEST_WRAPPER.equals(className)
                || JAVAX_HTTP_SERVLET_RESPONSE_WRAPPER.equals(className))
            return cv;
        if (JAVAX_HTTP_SERVLET_REQUEST_WRAPPER.equals(classDesc.superName)
                || JAVAX_HTTP_SERVLET_RESPONSE_WRAPPER.equals(classDesc.superName))
            return cv;
        boolean isRequest = false;
        boolean isResponse = false;
        // A class that declares both interfaces sets both flags, and the request branch below then
        // wins.
        for (int i = 0; i < classDesc.interfaces.length; i++) {
            if (JAVAX_HTTP_SERVLET_REQUEST.equals(classDesc.interfaces[i]))
                isRequest = true;
            if (JAVAX_HTTP_SERVLET_RESPONSE.equals(classDesc.interfaces[i]))
                isResponse = true;
        }
        if (!isRequest && !isResponse)
            return cv;

        // Inject helper classes into the current hooking classloader
        injectHelpers(classDesc);

        if (isRequest) {
            Logger.println("BCI", "http-body javax request " + className);
            return new HttpBodyJavaxRequestCV(cv, className);
        } else if (isResponse) {
            Logger.println("BCI", "http-body javax response " + className);
            return new HttpBodyJavaxResponseCV(cv, className);
        }
        return cv;
    }

    private synchronized void injectHelpers(ClassDesc classDesc) {
        // A null loader only skips injection; transform still returns the visitor.
        ClassLoader loader = AgentTransformer.hookingCtx.get();
        if (loader == null)
            return;

        int loaderHash = System.identityHashCode(loader);
        if (injectedLoaders.contains(loaderHash))
            return;

        // Check if javax.servlet.ReadListener exists
        try {
            // Serves only as a presence probe; on failure nothing is recorded, so the probe runs
            // again for the next matching class.
            loader.loadClass("javax.servlet.ReadListener");
        } catch (Throwable t) {
            if (ConfTrace.debug_http_body_enabled)
                Logger.println("HttpBody", "skip helper injection \u2014 ReadListener not found");
            return;
        }

        Map bytes = getHelperBytes();
        if (bytes == null || bytes.isEmpty())
            return;

        try {
            AddNewClass.addToClassLoader(loader, bytes);
            // Recorded only after addToClassLoader succeeds, so a failed injection is retried
            // later.
            injectedLoaders.put(loaderHash);
            if (ConfTrace.debug_http_body_enabled)
                Logger.println("HttpBody", "injected " + bytes.size() + " helpers into " + loader.getClass().getName());
        } catch (Throwable t) {
            Logger.println("HttpBody", "helper injection failed " + t);
        }
    }

    /**
     * Static synchronized, so it locks the class while injectHelpers locks the instance; the cache
     * is shared by all instances.
     */
    private static synchronized Map getHelperBytes() {
        if (helperBytes != null)
            return helperBytes;
        try {
            // Assigned before loading, so a missing jar or a failure part way through leaves an
            // empty or partial map cached that is never reloaded.
            helperBytes = new HashMap();
            InputStream is = JavaAgent.class.getResourceAsStream("/valvadex.tracer.http.jar");
            if (is == null) {
                Logger.println("HttpBody", "valvadex.tracer.http.jar not found in agent");
                return helperBytes;
            }
            byte[] jarBytes = FileUtil.readAll(is);
            is.close();
            JarInputStream jis = new JarInputStream(new ByteArrayInputStream(jarBytes));
            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
                String name = entry.getName();
                if (!name.endsWith(".class"))
                    continue;
                // Strips the six characters of .class, e.g.
                // valvadex/xtra/http/body/HttpBodyCapture.class becomes
                // valvadex/xtra/http/body/HttpBodyCapture.
                String className = name.substring(0, name.length() - 6);
                for (int i = 0; i < HELPER_CLASSES.length; i++) {
                    if (className.equals(HELPER_CLASSES[i])) {
                        // Reads from the JarInputStream at this entry, which yields only the
                        // current entry's bytes.
                        byte[] classBytes = FileUtil.readAll(jis);
                        // Keys use dots, e.g. valvadex.xtra.http.body.HttpBodyCapture, the form
                        // later passed to addToClassLoader.
                        helperBytes.put(className.replace('/', '.'), classBytes);
                        break;
                    }
                }
            }
            jis.close();
            if (ConfTrace.debug_http_body_enabled)
                Logger.println("HttpBody", "loaded " + helperBytes.size() + " helper bytes from valvadex.tracer.http.jar");
        } catch (Throwable t) {
            Logger.println("HttpBody", "failed to load helper bytes " + t);
        }
        return helperBytes;
    }
}
