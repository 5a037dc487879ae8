package valvadex.util;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ClassUtil {

	/** The bytes of c's .class resource, or null when it cannot be read. */
	public static byte[] getByteCode(Class c) {
		InputStream in = null;
		try {
			in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class");
			return in == null ? null : FileUtil.readAll(in);
		} catch (Throwable e) {
			return null;
		} finally {
			FileUtil.close(in);
		}
	}

	/**
	 * A Java-like outline of c: its declaration, then fields, constructors and methods. Without
	 * detail only public members are listed; with detail all declared members are.
	 */
	public static String getClassDescription(Class c, boolean detail) {
		StringBuilder sb = new StringBuilder();
		// For an interface Modifier.toString already contains "interface", so no " class " word is
		// added.
		sb.append(Modifier.toString(c.getModifiers())).append(c.isInterface() ? " " : " class ").append(c.getName());
		// Interfaces, primitives and Object have no superclass.
		if (c.getSuperclass() != null)
			sb.append(" extends ").append(c.getSuperclass().getName());
		Class[] itf = c.getInterfaces();
		for (int i = 0; i < itf.length; i++)
			sb.append(i == 0 ? " implements " : ", ").append(itf[i].getName());
		sb.append(" {\n");
		// getFields includes inherited public fields; getDeclaredFields covers every access level
		// but only c's own.
		Field[] f = detail ? c.getDeclaredFields() : c.getFields();
		for (int i = 0; i < f.length; i++)
			sb.append("\t").append(f[i]).append(";\n");
		Constructor[] ct = detail ? c.getDeclaredConstructors() : c.getConstructors();
		for (int i = 0; i < ct.length; i++)
			sb.append("\t").append(ct[i]).append(";\n");
		Method[] m = detail ? c.getDeclaredMethods() : c.getMethods();
		for (int i = 0; i < m.length; i++)
			sb.append("\t").append(m[i]).append(";\n");
		return sb.append("}").toString();
	}
}
