package valvadex.agent.asm.weaving;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.conf.ConfWeaving;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;

/**
 * Merges the weave classes of the loaded weaving packages into their targets (by class name,
 * direct super class or directly declared interface): a target method the weave class also
 * declares is renamed to prefix+name and the weave method takes its place, its OriginMethod.call()
 * calling the renamed original. Fields the target lacks are added, and the package's plain classes
 * are defined in the target's loader.
 */
public class WeavingASM extends IASM {
	/**
	 * Weave classes keyed by the internal name of the target class they apply to; filled only
	 * through WavePackage.regist in load.
	 */
	private static StringKeyClassNodeListMap classTable = new StringKeyClassNodeListMap();
	/**
	 * Keyed by the internal name of a direct super class; a weave here reaches every class that
	 * extends it directly, not subclasses further down.
	 */
	private static StringKeyClassNodeListMap superTable = new StringKeyClassNodeListMap();
	/**
	 * Keyed by the internal name of an interface; only interfaces the target itself declares are
	 * matched, not inherited ones.
	 */
	private static StringKeyClassNodeListMap interfaceTable = new StringKeyClassNodeListMap();
	/** The packages whose plain classes each loader holds already. */
	private static Map<ClassLoader, Set<WeavePackage>> added = new WeakHashMap<ClassLoader, Set<WeavePackage>>();

	/** At boot: each name of the weaving key, from the entry weaving/<name>.jar of the agent jar. */
	public static void loadReserved() {
		// With no weaving key configured the agent jar is never opened.
		if (ConfWeaving.weaving_reserved == null || ConfWeaving.weaving_reserved.size() == 0)
			return;
		String jar = JarUtil.getJarFileName(WeavingASM.class);
		JarFile jf = null;
		try {
			jf = new JarFile(jar);
			// A name with no entry is logged and the others still load; an exception while reading
			// ends the loop for the rest.
			for (String name : ConfWeaving.weaving_reserved.getArray()) {
				JarEntry e = jf.getJarEntry("weaving/" + name + ".jar");
				if (e == null)
					Logger.println("Weaving", "no weaving/" + name + ".jar in " + jar);
				else
					load(name, FileUtil.readAll(jf.getInputStream(e)));
			}
		} catch (Throwable t) {
			Logger.println("Weaving", "fail to read " + jar, t);
		} finally {
			FileUtil.close(jf);
		}
	}

	/** Registers the weave classes of one package; false when it is empty or needs a newer JVM. */
	public static boolean load(String name, byte[] jar) {
		WeavePackage p = WeavePackage.load(name, jar);
		// A package that fails to parse registers nothing, so no class is woven from it.
		if (p.parseBytes() == false) {
			if (p.rawEntry.size() == 0)
				Logger.println("Weaving", "no class in " + p);
			return false;
		}
		p.regist(classTable, superTable, interfaceTable);
		WConf.loaded(name);
		Logger.println("Weaving", "loaded " + p + " weave=" + p.weavingEntry.size() + " add=" + p.addClassEntry.size());
		return true;
	}

	/** Loaded classes get no new methods by redefinition, so none is reserved. */
	public void reserved(ReservedSet classSet) {
	}

	public ClassVisitor transform(final ClassVisitor next, final String className, ClassDesc classDesc) {
		// With every table empty the visitor chain is returned untouched.
		if (classTable.size() == 0 && superTable.size() == 0 && interfaceTable.size() == 0)
			return next;
		// Weaves are merged in this order: exact class first, then super class, then each declared
		// interface.
		final List<ClassNodeX> weaves = new ArrayList<ClassNodeX>();
		add(weaves, classTable.get(className));
		add(weaves, superTable.get(classDesc.superName));
		if (classDesc.interfaces != null) {
			for (String i : classDesc.interfaces)
				add(weaves, interfaceTable.get(i));
		}
		if (weaves.size() == 0)
			return next;
		// A redefinition may add no member: only a class woven as it loaded is woven again.
		if (classDesc.redefined != null && woven(classDesc.redefined, weaves.get(0)) == false)
			return next;
		// The whole class is collected as a tree first, so merge sees every field and method
		// before anything reaches next.
		return new ClassNode(API) {
			public void visitEnd() {
				// The tree is complete only after super.visitEnd; the merged class is emitted to
				// next at the end.
				super.visitEnd();
				for (ClassNodeX w : weaves) {
					merge(this, className, w);
				}
				accept(next);
			}
		};
	}

	private static void add(List<ClassNodeX> weaves, List<ClassNodeX> found) {
		if (found != null)
			weaves.addAll(found);
	}

	private static String prefix(ClassNodeX w) {
		// A prefix set on the weave class wins over the package-wide MethodPrefix.
		return w.hasPrefix ? w.prefix : w.parent.MethodPrefix;
	}

	/**
	 * A loaded class counts as woven when any declared method starts with the prefix of the first
	 * matching weave only.
	 */
	private static boolean woven(Class<?> c, ClassNodeX w) {
		String prefix = prefix(w);
		for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
			if (m.getName().startsWith(prefix))
				return true;
		}
		return false;
	}

	/** Synchronized on the weave class, whose method nodes each copy reads. */
	private static void merge(ClassNode target, String className, ClassNodeX w) {
		synchronized (w) {
			String prefix = prefix(w);
			// Fields match by name alone; a target field of the same name keeps its own type and
			// access.
			for (FieldNode f : w.fields) {
				if (hasField(target, f.name) == false)
					target.fields.add(WeaveUtil.newFieldNode(f));
			}
			Enumeration<MethodNodeWrap> en = w.methodMap.values();
			while (en.hasMoreElements()) {
				MethodNodeWrap m = en.nextElement();
				if (m.skip || WeaveUtil.isEmptyConst(m.method))
					continue;
				// Whether a weave method calls OriginMethod.call() is computed once and cached,
				// under the lock on the weave class.
				if (m.hasChecked == false) {
					m.isOriginMethodCall = OriginMethodCall.findOriginMethodCall(m.method.instructions) != null;
					m.hasChecked = true;
				}
				MethodNode origin = WeaveUtil.getMethodNode(target, m.method.name, m.method.desc);
				MethodNode woven;
				if (origin == null) {
					// nothing to call for OriginMethod.call()
					if (m.isOriginMethodCall)
						continue;
					woven = WeaveUtil.copy(m.method);
				} else {
					// constructors and initializers keep their names; bodiless methods have no original
					if (origin.name.startsWith("<") || (origin.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0)
						continue;
					// The original is renamed before the weave method is added, so the two never
					// share a name and descriptor.
					origin.name = prefix + origin.name;
					woven = new OriginMethodCall(w.name, m.method).replace(prefix).getMethodNode();
				}
				// JSR instructions are removed, and references to the weave class are rewritten to
				// the target class.
				target.methods.add(WeaveUtil.replace(WeaveUtil.removeJSRInstructions(woven), w.name, className));
			}
			addPlainClasses(w.parent);
		}
	}

	private static boolean hasField(ClassNode target, String name) {
		for (FieldNode f : target.fields) {
			if (f.name.equals(name))
				return true;
		}
		return false;
	}

	/** Once per loader and package, into the loader of the class being woven. */
	private static void addPlainClasses(WeavePackage p) {
		if (p.addClassEntry.size() == 0)
			return;
		// Saved now because defining the plain classes passes through the transformer, which
		// clears these thread-locals.
		ClassLoader loader = AgentTransformer.hookingCtx.get();
		String hooking = AgentTransformer.hookingClass.get();
		synchronized (added) {
			Set<WeavePackage> set = added.get(loader);
			if (set == null)
				added.put(loader, set = new HashSet<WeavePackage>());
			// The package is marked before it is defined, so a failed definition is not tried
			// again for the same loader.
			if (set.add(p) == false)
				return;
		}
		try {
			// A null loader is the bootstrap loader, which needs the instrumentation to take new
			// classes.
			if (loader == null)
				AddNewClass.addToBootstrapClassLoader(JavaAgent.instrumentation, p.addClassEntry);
			else
				AddNewClass.addToClassLoader(loader, p.addClassEntry);
		} catch (Throwable t) {
			Logger.println("Weaving", "fail additional load " + p, t);
		} finally {
			// the classes defined here passed through the transformer, which cleared these
			AgentTransformer.hookingCtx.set(loader);
			AgentTransformer.hookingClass.set(hooking);
		}
	}
}
