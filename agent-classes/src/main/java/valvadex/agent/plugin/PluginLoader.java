/*
 * Turns a script file into a plugin object: the constructor fixes the script path and the
 * parameter types of the x superclass's process method, and create recompiles with Javassist only
 * when the file's modification time changes. The script becomes the body of a generated process
 * override whose parameters are first copied into named locals, and a new ScriptLoader under the
 * given parent defines the class.
 */
package valvadex.agent.plugin;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.javassist.CannotCompileException;
import valvadex.javassist.ClassPool;
import valvadex.javassist.CtClass;
import valvadex.javassist.CtMethod;
import valvadex.javassist.CtNewMethod;
import valvadex.javassist.NotFoundException;
import valvadex.lang.ref.BOOLEAN;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.StringUtil;

/**
 * Compiles a plugin/<Name>.x script body into a subclass of the matching valvadex.agent.plugin.x
 * type and keeps the instance until the file changes.
 */
public class PluginLoader {
	private File script;
	private long lastModified;
	private String pluginName;
	private Class[] paramClass;
	private String[] paramName;

	/**
	 * Instance initializers run before the constructor body, so pluginRoot is ready when the
	 * constructor builds script from it.
	 */
	private final File pluginRoot;
	{
		// Scripts live under <valvadex.home>/plugin, defaulting to the working directory.
		File base = new File(System.getProperty("valvadex.home", "."));
		pluginRoot = new File(base, "plugin");
	}
	private static boolean  print=true;
	public PluginLoader(Class superClass) {
		// The text after the last dot names the script file here and, in create, the superclass
		// and generated class.
		this.pluginName = StringUtil.cutLastString(superClass.getName(), '.');
		this.script = new File(pluginRoot, pluginName + ".x");
		this.paramClass =getParamTypes(superClass);
		if(print) {
			Logger.println("plugin","root="+pluginRoot);
			print=false;
		}
	}
	
	private List<String> getClassPath(File root) {
		List<String> cp=new ArrayList<String>();	
		// With plugin_access_jarfiles off no jars are added; otherwise only top-level files ending
		// in .jar, in any letter case, are used.
		if ( !Configure.getInstance().plugin_access_jarfiles) 
			return cp;

		File[] f = root.listFiles();
		for (int i = 0;f!=null && i < f.length; i++) {
			if(f[i].isFile() && f[i].getName().toLowerCase().endsWith(".jar") ){
				cp.add(f[i].getAbsolutePath());
			}
		}
		return cp;
	}
	

	private Object plugin;

	public Object create(ClassLoader parent, BOOLEAN md) {
		// An unreadable or absent script clears the plugin and sets md only if one was loaded
		// before.
		if (!script.canRead()) {
			if (plugin != null)
				md.value |= true;
			this.plugin = null;
			return null;
		}
		if (lastModified == script.lastModified())
			return this.plugin;

		List<String> plugJarFiles = getClassPath(pluginRoot);

		md.value |= true;
		// Stored before compiling, so a failing script stays unloaded and is retried only after
		// its file changes again.
		this.lastModified = script.lastModified();
		try {
			String methodBody = FileUtil.load(script, "UTF-8");
			String superName = "valvadex.agent.plugin.x." + pluginName;
			String className = "valvadex.agent.plugin.m." + pluginName;
			ClassPool cp = ClassPool.getDefault();
			
			
			//javassist full class path loading
			String jar = JarUtil.getJarFileName(PluginLoader.class);
			if(jar!=null) {
				cp.appendClassPath(jar);
				for(int i=0;i<plugJarFiles.size();i++) {
					cp.appendClassPath(plugJarFiles.get(i));
				}
			}
			CtClass cc = cp.get(superName);
			CtClass impl = null;

			CtMethod process = null;
			try {
				impl = cp.get(className);
				// A class made on an earlier pass stays in the shared default ClassPool, so its
				// process method just gets a new body.
				impl.defrost(); // allow the already generated class to be modified again
				process = impl.getMethod("process", signature());
			} catch (NotFoundException e) {
				impl = cp.makeClass(className, cc);
				StringBuffer sb = new StringBuffer();
				sb.append("public void process (");
				for (int i = 0; i < paramClass.length; i++) {
					if (i > 0)
						sb.append(",");
					sb.append(paramClass[i].getName()).append(" p" + i);
				}
				sb.append("){}");
				process = CtNewMethod.make(sb.toString(), impl);
				impl.addMethod(process);
			}
			StringBuffer sb = new StringBuffer();
			sb.append("{");
			// For names $ctx and $req this yields "{<type of p0> $ctx=$1;<type of p1> $req=$2;"
			// then the script, where $1 and $2 are Javassist's parameter references.
			for (int i = 0; i < paramClass.length; i++) {
				sb.append(paramClass[i].getName());
				sb.append(" ").append(paramName[i]).append("=$").append(i + 1).append(";");
			}
			sb.append(methodBody);
			// The newline stops a trailing // comment in the script from swallowing the closing
			// brace.
			sb.append("\n}");
			process.setBody(sb.toString());

			// Each compile uses a fresh class loader, so the same class name can be defined
			// again after the script changes; the loader defines the bytes itself, so no JVM
			// option has to open java.lang to javassist on Java 9+.
			byte[] code = impl.toBytecode();
			Class c = new ScriptLoader(toURLs(plugJarFiles), parent).define(className, code);
			this.plugin = c.newInstance();
			Logger.println("plugin", pluginName + " loaded");
			return this.plugin;
			
		} catch (CannotCompileException e) {
			Logger.println("plugin", e.getMessage());
		} catch (Exception e) {
			Logger.println("plugin-error",10, e);
		}
		// Any compile or load failure ends here and drops the previous instance.
		this.plugin = null;
		return null;
	}
	/** The plug-in jars (if any) under the chosen parent, and the compiled script class. */
	static class ScriptLoader extends URLClassLoader {
		ScriptLoader(URL[] jars, ClassLoader parent) {
			super(jars, parent);
		}

		/**
		 * Lookups go to the parent first, so classes the chosen loader sees win over the plugin
		 * jars.
		 */
		Class define(String name, byte[] code) {
			return defineClass(name, code, 0, code.length);
		}
	}

	private URL[] toURLs( List<String> cp) {
		URL[] u=new URL[cp.size()];
		for(int i=0;i<cp.size();i++) {
			try {
				u[i]=new File(cp.get(i)).toURI().toURL();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return u;
	}
	/**
	 * For two parameters this gives
	 * (Lvalvadex/agent/plugin/WrContext;Lvalvadex/agent/plugin/WrContext;)V.
	 */
	private String signature() {
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		for (int i = 0; i < paramClass.length; i++) {
			sb.append(nativeName(WrContext.class));
		}
		sb.append(")V");
		return sb.toString();
	}

	private String nativeName(Class clazz) {
		return "L" + clazz.getName().replace('.', '/') + ";";
	}

	private Class[] getParamTypes(Class c) {
		// Takes the first declared method named process in reflection order; with none the plugin
		// has no parameters.
		Method[] m = c.getDeclaredMethods();
		for (int i = 0; i < m.length; i++) {
			if (m[i].getName().equals("process"))
				return m[i].getParameterTypes();
		}
		return new Class[0];
	}

	public PluginLoader setParamName(String[] paramName) {
		if (this.paramClass.length == paramName.length)
			this.paramName = paramName;
		return this;
	}
}
