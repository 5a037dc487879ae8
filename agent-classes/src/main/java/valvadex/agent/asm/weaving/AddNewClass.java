/*
 * Injects extra class bytes into the running JVM, either by appending a generated jar to the
 * bootstrap search path or by calling ClassLoader.defineClass reflectively on a given loader.
 * Classes are defined in repeated passes, so one whose dependency is not yet defined can succeed
 * in a later pass, and the loader stays locked while this runs.
 */
package valvadex.agent.asm.weaving;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import valvadex.agent.Logger;
import valvadex.util.AnsiPrint;
import valvadex.util.JarUtil;

public class AddNewClass {

	public static void addToBootstrapClassLoader(Instrumentation instrumentation, Map<String, byte[]> classBytesMap)
			throws IOException {
		instrumentation.appendToBootstrapClassLoaderSearch(new JarFile(JarUtil.createJarFile("bootclass", classBytesMap)));
	}

	public static void addToClassLoader(ClassLoader classloader, Map<String, byte[]> classBytesMap) throws IOException {
		synchronized (classloader) {
			addClasses(classloader, classBytesMap);
		}
	}

	private static void addClasses(ClassLoader classloader, Map<String, byte[]> classBytesMap) throws IOException {
		ProtectionDomain protectionDomain = AddNewClass.class.getProtectionDomain();
		int loaded = 0;
		
		boolean continueLoading = true;
		Map<String, byte[]> loadedClasses = new HashMap();
		Set<String> failToLoad = new HashSet(classBytesMap.keySet());
		// Each pass tries every remaining class, and looping stops once a pass defines nothing
		// new; if B extends A and B is tried first, B fails in pass one and is defined in pass
		// two.
		while (continueLoading && failToLoad.size() > 0) {
			continueLoading = false;
			for (String classname : failToLoad) {
				byte[] classBytes = classBytesMap.get(classname);
				
				if (null != classBytes) {
					try {
						defineClassMethod.invoke(classloader, classname.replace('/', '.'), classBytes, 0,
								classBytes.length, protectionDomain);
						loaded++;
						continueLoading = true;
						loadedClasses.put(classname, classBytes);
					} catch (Exception e) {
						// A duplicate-definition LinkageError counts as already loaded, any other
						// LinkageError leaves the class for the next pass, and any other failure
						// aborts with IOException.
						if (e.getCause() instanceof LinkageError) {
							String errorMessage = e.getCause().getMessage();
							if ((errorMessage != null) && (errorMessage.contains("duplicate class definition"))) {
								continueLoading = true;
								loadedClasses.put(classname, classBytes);
							}
						} else {
							throw new IOException(e);
						}
					}
				}
			}
			// Removal waits until after the pass, because removing inside the for-each over
			// failToLoad would break its iteration.
			failToLoad.removeAll(loadedClasses.keySet());
		}

		Logger.println("Weaving", AnsiPrint.green("additional load  #" + loaded + "  by " + getName(classloader)));
		if (failToLoad.size() > 0) {
			Logger.println("Weaving", AnsiPrint.red("fail additional load " + failToLoad + " loader=" + getName(classloader)));
		}
	}

	/**
	 * defineClass is protected, so it is looked up once and made accessible, and a lookup failure
	 * makes this class unusable.
	 */
	static final Method defineClassMethod;

	static {
		try {
			defineClassMethod = ClassLoader.class.getDeclaredMethod("defineClass", new Class[] { String.class, byte[].class,
					Integer.TYPE, Integer.TYPE, ProtectionDomain.class });

			defineClassMethod.setAccessible(true);
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	private static String getName(ClassLoader loader) {
		if (loader == null)
			return "BootClassLoader";
		return loader.getClass().getName() + "(" + System.identityHashCode(loader) + ")";
	}
}
