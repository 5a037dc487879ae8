/*
 * Collects request mapping paths from Spring controller classes by reflection. scan accepts only
 * non-interface, non-Throwable classes annotated Controller or RestController, and processClass
 * picks the class-level RequestMapping prefixes or those recorded for the direct superclass.
 * processThis joins each prefix with the values of mapping annotations on declared methods. Paths
 * containing '{' are kept as strings in pathParamUrlSet, literal ones only as hash codes in
 * noPathParamUrlHashSet. UrlNormPathTreeBuilder fills one instance per full scan and reads both
 * sets.
 */
package valvadex.agent.trace.urlnorm;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfDebug;
import valvadex.util.AnsiPrint;
import valvadex.util.ArrayUtil;
import valvadex.util.IntLinkedSet;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;

class ScanPathMap {

	private static HashSet<String> targetAnnotation = new HashSet<String>() ;
	private static HashSet<String> targetMethodAnnotation = new HashSet<String>() ;

	static {
		targetAnnotation.add("org.springframework.stereotype.Controller");
		targetAnnotation.add("org.springframework.web.bind.annotation.RestController");

		targetMethodAnnotation.add("org.springframework.web.bind.annotation.RequestMapping");
		targetMethodAnnotation.add("org.springframework.web.bind.annotation.GetMapping");
		targetMethodAnnotation.add("org.springframework.web.bind.annotation.PutMapping");
		targetMethodAnnotation.add("org.springframework.web.bind.annotation.PostMapping");
		targetMethodAnnotation.add("org.springframework.web.bind.annotation.DeleteMapping");
	}

	/**
	 * Maps class names to class-level prefixes, capped at 2000. A class inherits its superclass's
	 * prefix only when that superclass was processed earlier in the same scan, since the lookup
	 * goes through this map.
	 */
	private StringKeyLinkedMap<String[]> parentMap = new StringKeyLinkedMap<String[]>().setMax(2000);
	Configure conf = Configure.getInstance();

	public boolean scan(Class clazz) {
		try {
			if (clazz.isInterface())
				return false;

			if (Throwable.class.isAssignableFrom(clazz))
				return false;

			java.lang.annotation.Annotation[] an = clazz.getAnnotations();
			if (ArrayUtil.isEmpty(an))
				return false;

			for (int j = 0; j < an.length; j++) {
				String name = an[j].annotationType().getName();
				if (targetAnnotation.contains(name) == false) {
					continue;
				}
				return processClass(clazz, an);
			}
			return false;
		} catch (Throwable t) {
			// Any failure while reflecting on the class is logged and the class skipped, so one
			// class cannot stop the scan.
			Logger.println(AnsiPrint.red("Skip class scan: " + clazz.getName()) + " " + t.getMessage());
			return false;
		}
	}

	public StringLinkedSet pathParamUrlSet = new StringLinkedSet().setMax(1000);
	public IntLinkedSet noPathParamUrlHashSet = new IntLinkedSet(1025, 1.0f).setMax(10000);
	private static String[] empty = new String[0];

	private boolean processClass(Class clazz, Annotation[] annos) {
		String[] classPath = null;
		for (int j = 0; j < annos.length; j++) {
			String name = annos[j].annotationType().getName();
			// Only the first annotation whose name ends in .RequestMapping is read; the break
			// below stops the loop even when its value is empty.
			if (name.endsWith(".RequestMapping") == false) {
				continue;

			}
			String[] s = getRequestMapValue(annos[j]);
			if (ArrayUtil.isEmpty(s) == false) {
				classPath = s;
				if (ConfDebug.debug_normalize_enabled) {
					Logger.info("ClassScan", "\tclass detected" + clazz.getName() + " -> " + Arrays.toString(classPath));
				}
			}
			break;
		}

		if (ArrayUtil.isEmpty(classPath) == false) {
			parentMap.put(clazz.getName(), classPath);
		} else {
			// Example: a controller without its own mapping whose superclass mapped "/api" uses
			// "/api" and is recorded itself, so its own subclasses inherit it too.
			classPath = parentMap.get(clazz.getSuperclass().getName());
			if (ArrayUtil.isEmpty(classPath) == false) {
				parentMap.put(clazz.getName(), classPath);
			} else {
				classPath = empty;
			}
		}

		switch (classPath.length) {
		case 0:
			return processThis(clazz, "");
		case 1:
			return processThis(clazz, classPath[0]);
		default:
			boolean ok = false;
			for (int i = 0; i < classPath.length; i++) {
				if (processThis(clazz, classPath[i])) {
					ok = true;
				}
			}
			return ok;
		}
	}

	protected boolean processThis(Class clazz, String classPath) {
		boolean isTarget = false;
		// A placeholder in the prefix makes every combined path parameterised, even when the
		// method part is literal.
		boolean isParamedClassPath = classPath.indexOf('{') >= 0;
		Method[] methods = clazz.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().startsWith("lambda$")) {
				continue;
			}
			Annotation[] methodAnno = methods[i].getDeclaredAnnotations();
			if (methodAnno == null || methodAnno.length == 0) {
				continue;
			}
			for (int j = 0; j < methodAnno.length; j++) {
				String name = methodAnno[j].annotationType().getName();
				if (targetMethodAnnotation.contains(name) == false) {
					continue;
				}
				String[] methodPath = getRequestMapValue(methodAnno[j]);
				for (int mi = 0; mi < methodPath.length; mi++) {
					String path = classPath + methodPath[mi];
					// Example: prefix "/users" with method "/list" puts the hash of "/users/list"
					// into the literal set, while "/{id}" stores the string "/users/{id}" and
					// marks the class as a target.
					if (isParamedClassPath == false && methodPath[mi].indexOf('{') < 0) {
						noPathParamUrlHashSet.put(path.hashCode());
						continue;
					}
					pathParamUrlSet.put(path);
					if (ConfDebug.debug_normalize_enabled) {
						Logger.info("ClassScan", "\tmethod detected " + clazz.getName() + " -> " + path);
					}
					isTarget = true;
				}
				break;
			}
		}
		return isTarget;
	}

	private String[] getRequestMapValue(Annotation an) {
		try {
			// Annotations without value(), or any reflective failure, give an empty array, so
			// callers loop over the result without a null check.
			java.lang.reflect.Method valMethod = an.annotationType().getMethod("value");
			return (String[]) valMethod.invoke(an);
		} catch (Exception e) {
			return new String[0];
		}
	}
}
