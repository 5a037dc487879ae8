package valvadex.agent.instrumentation.httpbody.jakarta;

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
import valvadex.agent.instrumentation.httpbody.jakarta.visitor.HttpBodyJakartaRequestCV;
import valvadex.agent.instrumentation.httpbody.jakarta.visitor.HttpBodyJakartaResponseCV;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.util.FileUtil;
import valvadex.util.LinkedSet;

/**
 * Jakarta Servlet HTTP body capture instrumentation.
 */
public class HttpBodyJakartaInstrumentation extends IASM {

    private static final String JAKARTA_HTTP_SERVLET_REQUEST =
            "jakarta/servlet/http/HttpServletRequest";
    private static final String JAKARTA_HTTP_SERVLET_RESPONSE =
            "jakarta/servlet/http/HttpServletResponse";

    // Jakarta wrapper base classes
    private static final String JAKARTA_HTTP_SERVLET_REQUEST_WRAPPER =
            "jakarta/servlet/http/HttpServletRequestWrapper";
    private static final String JAKARTA_HTTP_SERVLET_RESPONSE_WRAPPER =
            "jakarta/servlet/http/HttpServletResponseWrapper";

    // Helper classes that need to be injected into container classloaders
    private static final String[] HELPER_CLASSES = {
            "valvadex/xtra/jakarta/body/HttpBodyCapture",
            "valvadex/xtra/jakarta/body/ServletInputStreamWrapper",
            "valvadex/xtra/jakarta/body/ServletOutputStreamWrapper",
            "valvadex/xtra/jakarta/body/BufferedReaderWrapper",
            "valvadex/xtra/jakarta/body/PrintWriterWrapper",
    };

    // Cached helper class bytes loaded from valvadex.tracer.jakarta.jar
    private static Map helperBytes;

    // Track which classloaders have already had helpers injected
    private static LinkedSet injectedLoaders = new LinkedSet().setMax(50);

    @Override
    public void reserved(ReservedSet set) {
        // Registers both servlet interfaces so that classes implementing them reach transform.
        set.addInterface(JAKARTA_HTTP_SERVLET_REQUEST);
        set.addInterface(JAKARTA_HTTP_SERVLET_RESPONSE);
    }

    @Override
    public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
        if (!ConfTrace.trace_http_body_enabled)
            return cv;
        // Classes with no interfaces cannot implement either servlet type, so they are skipped
        // before the scan.
        if (classDesc.interfaces == null)
            return cv;

        // Skip wrapper classes themselves
        if (JAKARTA_HTTP_SERVLET_REQUEST_WRAPPER.equals(className))
            return cv;
        if (JAKARTA_HTTP_SERVLET_RESPONSE_WRAPPER.equals(className))
            return cv;

        // Skip subclasses of wrappers
        if (JAKARTA_HTTP_SERVLET_REQUEST_WRAPPER.equals(classDesc.superName))
            return cv;
        if (JAKARTA_HTTP_SERVLET_RESPONSE_WRAPPER.equals(classDesc.superName))
            return cv;

        boolean isRequest = false;
        boolean isResponse = false;
        // The scan looks only at interfaces listed directly; a class that gets them through a
        // superclass is not matched here.
        for (int i = 0; i < classDesc.interfaces.length; i++) {
            if (JAKARTA_HTTP_SERVLET_REQUEST.equals(classDesc.interfaces[i]))
                isRequest = true;
            if (JAKARTA_HTTP_SERVLET_RESPONSE.equals(classDesc.interfaces[i]))
                isResponse = true;
        }

        if (!isRequest && !isResponse)
            return cv;

        // Inject helper classes into the user's classloader (e.g. Tomcat WebappClassLoader)
        injectHelpers(classDesc);

        // Request takes precedence: a class that implements both interfaces only gets the request
        // visitor.
        if (isRequest) {
            Logger.println("BCI", "http-body jakarta request " + className);
            return new HttpBodyJakartaRequestCV(cv, className);
        }
        if (isResponse) {
            Logger.println("BCI", "http-body jakarta response " + className);
            return new HttpBodyJakartaResponseCV(cv, className);
        }
        return cv;
    }

    /**
     * Inject helper classes (HttpBodyCapture, ServletInputStreamWrapper, etc.)
     * into the user's classloader so that user code can reference them.
     */
    private synchronized void injectHelpers(ClassDesc classDesc) {
        // Get the user's classloader from the hooking context
        ClassLoader loader = AgentTransformer.hookingCtx.get();
        // Without a loader from the hooking context there is no target for injection, so the class
        // is still transformed but no helpers are added.
        if (loader == null)
            return;

        // Check if already injected into this classloader
        int loaderHash = System.identityHashCode(loader);
        if (injectedLoaders.contains(loaderHash))
            return;

        // Check if the user's classloader has access to Jakarta Servlet classes
        // (skip if not a web application classloader)
        try {
            // Loading ReadListener confirms the loader can see the Jakarta Servlet API that the
            // helpers depend on; if it fails, nothing is injected and nothing is recorded, so the
            // check runs again for the next class.
            loader.loadClass("jakarta.servlet.ReadListener");
        } catch (Throwable t) {
            // ReadListener not found — probably not a Jakarta servlet environment
            if (ConfTrace.debug_http_body_enabled) {
                Logger.println("HttpBodyJakarta", "skip helper injection — ReadListener not found");
            }
            return;
        }

        // Load helper class bytes from valvadex.tracer.jakarta.jar if not already cached
        Map bytes = getHelperBytes();
        // An empty map means the jar was missing or unreadable, so injection is skipped.
        if (bytes == null || bytes.isEmpty())
            return;

        // Inject into the user's classloader
        try {
            AddNewClass.addToClassLoader(loader, bytes);
            // The loader is recorded only after a successful injection, so a failed attempt is
            // tried again the next time.
            injectedLoaders.put(loaderHash);
            if (ConfTrace.debug_http_body_enabled) {
                Logger.println("HttpBodyJakarta", "injected " + bytes.size() + " helpers into " + loader.getClass().getName());
            }
        } catch (Throwable t) {
            Logger.println("HttpBodyJakarta", "helper injection failed " + t);
        }
    }

    /**
     * Lazy-load helper class bytes from valvadex.tracer.jakarta.jar embedded in the agent.
     */
    private static synchronized Map getHelperBytes() {
        if (helperBytes != null)
            return helperBytes;
        try {
            // The map is assigned before reading, so after any failure the partial or empty result
            // is cached and loading is never retried.
            helperBytes = new HashMap();
            InputStream is = JavaAgent.class.getResourceAsStream("/valvadex.tracer.jakarta.jar");
            if (is == null) {
                Logger.println("HttpBodyJakarta", "valvadex.tracer.jakarta.jar not found in agent");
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
                // Only load helper classes we need
                String className = name.substring(0, name.length() - 6); // strip .class
                for (int i = 0; i < HELPER_CLASSES.length; i++) {
                    if (className.equals(HELPER_CLASSES[i])) {
                        // Reads the current entry only, since JarInputStream ends each entry at
                        // its boundary.
                        byte[] classBytes = FileUtil.readAll(jis);
                        // Convert internal name to binary name for addToClassLoader
                        helperBytes.put(className.replace('/', '.'), classBytes);
                        break;
                    }
                }
            }
            jis.close();

            if (ConfTrace.debug_http_body_enabled) {
                Logger.println("HttpBodyJakarta", "loaded " + helperBytes.size() + " helper bytes from valvadex.tracer.jakarta.jar");
            }
        } catch (Throwable t) {
            Logger.println("HttpBodyJakarta", "failed to load helper bytes " + t);
        }
        return helperBytes;
    }
}
