/*
 * Inspects and reloads classes already loaded in the JVM through the agent's Instrumentation.
 * getLoadedClassList returns up to 100 name-filtered classes as column lists, with their dynamic
 * profiling settings. getClassInfo and getClassInfoBin find a class by exact name and return a
 * short description or an ASM disassembly of its bytecode, and getClassRedefine re-applies a
 * class's current bytes with redefineClasses. Every lookup scans getAllLoadedClasses.
 */
package valvadex.agent.control;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.ClassDefinition;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.control.profile.DynaProfileControl;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.util.Textifier;
import valvadex.org.objectweb.asm.util.TraceClassVisitor;
import valvadex.util.BytesClassLoader;
import valvadex.util.ClassUtil;
import valvadex.util.StringUtil;

public class ClassCtrHelper {

    /**
     * Name prefixes excluded from the list: reflection and invoke internals, JDK internals, oshi
     * and JNA classes, generated proxies, and object array classes, whose names start with [L.
     */
    static String[] startFilter = {
            "sun.reflect.",
            "java.lang.invoke",
            "jdk.internal",
            "oshi.",
            "com.sun.jna",
            "com.sun.proxy.",
            "[L"
    };

    /**
     * Substrings that exclude a class anywhere in its name; $$Lambda matches generated lambda
     * classes.
     */
    static String[] indexFilter = {
            "$$Lambda"
    };

    /**
     * Returns a map of parallel column lists where row n describes the nth kept class. The filter
     * is a case-insensitive substring match, so "servlet" keeps javax.servlet.Servlet; an empty or
     * null filter keeps every class isIgnore does not drop. Without instrumentation the columns
     * come back empty.
     */
    public static MapValue getLoadedClassList(String filter) {
        final int COUNT_PER_PAGE = 100;
        MapValue p = new MapValue();

        ListValue indexLv = p.newList("index");
        ListValue typeLv = p.newList("type");
        ListValue nameLv = p.newList("name");
        ListValue superClassLv = p.newList("superClass");
        ListValue interfacesLv = p.newList("interfaces");
        ListValue resourceLv = p.newList("resource");
        ListValue classLoaderLv = p.newList("classloader");
        ListValue traceMethodLv = p.newList("trace_method");
        ListValue traceArgLv = p.newList("trace_arg");
        ListValue traceReturnLv = p.newList("trace_return");

        if (JavaAgent.instrumentation == null)
            return p;

        Class[] loadedClasses = JavaAgent.instrumentation.getAllLoadedClasses();
        if (loadedClasses == null)
            return p;

        List<Class> classList = new ArrayList<Class>();

        for (int i = 0; i < loadedClasses.length; i++) {
            Class clazz = loadedClasses[i];

            String lowerName = clazz.getName().toLowerCase();

            if (StringUtil.isNotEmpty(filter)
                    && !lowerName.contains(filter.toLowerCase()))
                continue;

            if (isIgnore(clazz.getName())) {
                continue;
            }

            classList.add(clazz);
            // Only the first 100 matches, in getAllLoadedClasses order, are listed.
            if (classList.size() >= COUNT_PER_PAGE) {
                break;
            }
        }

        int totalCount = classList.size();
        int inx = 1;

        for (int i = 0; i < totalCount; i++) {
            try {
                // Row numbers start at 1.
                indexLv.add(inx++);
                Class clazz = classList.get(i);
                typeLv.add(clazz.isInterface() ? "I" : clazz.isPrimitive() ? "P" : "C");
                nameLv.add(clazz.getName());
                // Interfaces, primitives and java.lang.Object have no superclass and show an empty
                // string.
                String superClassName = "";
                Class superClass = clazz.getSuperclass();
                if (superClass != null) {
                    superClassName = superClass.getName();
                }
                superClassLv.add(superClassName);
                // Interface names joined by commas with no trailing comma, e.g.
                // java.io.Serializable,java.lang.Comparable.
                StringBuffer sb = new StringBuffer();
                Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        sb.append(interfaces[j].getName());
                        if (j < interfaces.length - 1) {
                            sb.append(",");
                        }
                    }
                }
                interfacesLv.add(sb.toString());
                try {
                    ClassLoader classLoader = clazz.getClassLoader();
                    // Bootstrap classes have a null loader; they are labelled system and their
                    // .class resource is looked up through the system class loader instead.
                    if (classLoader == null) {
                        classLoader = ClassLoader.getSystemClassLoader();
                        classLoaderLv.add("system");
                    } else if (classLoader instanceof BytesClassLoader) {
                        classLoaderLv.add("valvadex");
                    } else {
                        classLoaderLv.add(classLoader.getClass().getName());
                    }
                    String resource = "";
                    try {
                        // The URL shows where the class file came from, such as a jar: or file:
                        // URL; a failed or empty lookup leaves an empty string.
                        URL url = classLoader.getResource(clazz.getName().replace('.', '/') + ".class");
                        if (url != null) {
                            resource = url.toString();
                        }
                    } catch (Throwable e) {
                    }
                    resourceLv.add(resource);
                } catch (Exception e) {
                    resourceLv.add("");
                    if (classLoaderLv.size() < resourceLv.size()) {
                        classLoaderLv.add("");
                    }
                }
                // Interfaces get empty trace cells; other classes have their method,
                // argument-capture and return-capture profiles read by class name into the
                // matching columns.
                if (!clazz.isInterface()) {
                    DynaProfileControl.read(DynaProfileControl.methodProfile, traceMethodLv, clazz.getName());
                    DynaProfileControl.read(DynaProfileControl.capArgProfile, traceArgLv, clazz.getName());
                    DynaProfileControl.read(DynaProfileControl.capReturnProfile, traceReturnLv, clazz.getName());
                } else {
                    traceMethodLv.add("");
                    traceArgLv.add("");
                    traceReturnLv.add("");
                }
            } catch (Exception e) {
                return p;
            }
        }
        return p;
    }

    private static boolean isIgnore(String name) {
        for (int i = 0; i < startFilter.length; i++) {
            if (name.startsWith(startFilter[i])) { return true; }
        }
        for (int i = 0; i < indexFilter.length; i++) {
            if (name.indexOf(indexFilter[i]) >= 0) { return true; }
        }
        return false;
    }

    /**
     * Pairs a class's raw bytes with the text shown for it.
     */
    static class ClassInfo {
        byte[] bytes; // class file
        String txt; // class description or disassembled text
    }

    /**
     * Throws if no loaded class has exactly this name. Disassembly is produced when detail is
     * requested or view_class_detail_enabled is set; otherwise, or if disassembly fails, the short
     * ClassUtil description is returned.
     */
    public static String getClassInfo(String className, boolean detail) {
        Class clazz = getClass(className);
        if (clazz == null) {
            throw new RuntimeException("Not found class " + className);
        }
        if (!Configure.getInstance().view_class_detail_enabled && !detail) {
            return ClassUtil.getClassDescription(clazz, false);
        }
        try {
            return printDetail(clazz);
        } catch (Throwable t) {
            Logger.println("fail to load " + className + " " + t);
            return ClassUtil.getClassDescription(clazz, false);
        }
    }

    /**
     * Same text choice as getClassInfo, plus the class bytes from ClassUtil.getByteCode.
     */
    public static ClassInfo getClassInfoBin(String className, boolean detail) {
        Class clazz = getClass(className);
        if (clazz == null) {
            throw new RuntimeException("Not found class " + className);
        }
        ClassInfo o = new ClassInfo();
        o.bytes = ClassUtil.getByteCode(clazz);

        if (!Configure.getInstance().view_class_detail_enabled && !detail) {
            o.txt = ClassUtil.getClassDescription(clazz, false);
        } else {
            try {
                o.txt = printDetail(clazz);
            } catch (Throwable t) {
                Logger.println("fail to load " + className + " " + t);
                o.txt = ClassUtil.getClassDescription(clazz, false);
            }
        }
        return o;
    }


    /**
     * Runs the class bytes through ASM's ClassReader into a TraceClassVisitor with a Textifier,
     * which writes a javap-like listing of fields, methods and instructions into sw.
     */
    private static String printDetail(Class c) throws Exception {
        StringWriter sw = new StringWriter();
        try {
            TraceClassVisitor traceClassVisitor = new TraceClassVisitor(null, new Textifier(), new PrintWriter(sw));
            byte[] classBytes = ClassUtil.getByteCode(c);
            if (classBytes == null) {
                return "No class bytes";
            }
            new ClassReader(new ByteArrayInputStream(classBytes)).accept(traceClassVisitor, 0);
        } finally {
            sw.close();
        }
        return sw.toString();
    }

    /**
     * If several loaders define the same name, the first match in the array is returned.
     */
    private static Class getClass(String className) {
        Class[] loadedClasses = JavaAgent.instrumentation.getAllLoadedClasses();
        for (Class c : loadedClasses) {
            if (c.getName().equals(className)) {
                return c;
            }
        }
        return null;
    }


    /**
     * Collects every loaded class with this exact name, so each loader's copy is redefined in one
     * redefineClasses call. Returns null on success, the exception text on failure, or "no class
     * redefined" when nothing matched or no match had bytes.
     */
    public static String getClassRedefine(String className) {
        Class[] loadedClasses = JavaAgent.instrumentation.getAllLoadedClasses();
        List<ClassDefinition> classDefList = new ArrayList<ClassDefinition>();
        for (Class c : loadedClasses) {
            if (c.getName().equals(className)) {
                byte[] body = ClassUtil.getByteCode(c);
                if (body != null) {
                    classDefList.add(new ClassDefinition(c, body));
                } else {
                    Logger.println("redefine: " + className + " has no body");
                }
            }
        }
        if (classDefList.size() > 0) {
            ClassDefinition[] cd = classDefList.toArray(new ClassDefinition[classDefList.size()]);
            try {
                JavaAgent.instrumentation.redefineClasses(cd);
                return null;
            } catch (Throwable e) {
                Logger.println("redefine: " + className + " " + e);
                return e.toString();
            }
        }
        return "no class redefined";
    }
}
