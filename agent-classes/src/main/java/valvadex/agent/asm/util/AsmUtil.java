package valvadex.agent.asm.util;

import java.util.Map;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.util.StrMatch;

/**
 * Static helpers for emitting and describing bytecode with ASM. PUSH picks the shortest constant
 * instruction, while box and PUSHARGS build an Object[] of a method's arguments. getTypeIdx maps a
 * parameter to its local slot, and the string helpers turn access flags and descriptors into
 * Java-like text. add builds per-class HookingSet maps keyed by the class name it is given.
 */
public class AsmUtil implements Opcodes {
	public static final Type stringType = Type.getType(String.class);

	public static void PUSH(MethodVisitor mv, int value) {
		// ICONST_M1 to ICONST_5 are consecutive opcodes, so ICONST_0 + value covers -1..5. For
		// example, 3 gives ICONST_3, 100 gives BIPUSH, 1000 gives SIPUSH and 40000 falls through
		// to an LDC constant.
		if (value >= -1 && value <= 5)
			mv.visitInsn(ICONST_0 + value);
		else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
			mv.visitIntInsn(BIPUSH, value);
		else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE)
			mv.visitIntInsn(SIPUSH, value);
		else
			mv.visitLdcInsn(new Integer(value));
	}

	public static void PUSH(MethodVisitor mv, String value) {
		// LDC cannot load null, so a null string becomes ACONST_NULL.
		if (value == null)
			mv.visitInsn(ACONST_NULL);
		else
			mv.visitLdcInsn(value);
	}

	public static void PUSHNULL(MethodVisitor mv) {
		mv.visitInsn(ACONST_NULL);
	}

	/** Adds a method (name or name+desc) to the set kept for the internal class name. */
	public static void add(Map<String, HookingSet> map, String className, String method) {
		// The first method for a class creates its set, with a matcher built from the same class
		// string. Later calls only add methods, and repeated plain names collapse in the set's
		// HashSet.
		HookingSet set = map.get(className);
		if (set == null) {
			set = new HookingSet();
			set.classMatch = new StrMatch(className);
			map.put(className, set);
		}
		set.add(method);
	}

	public static boolean isInitMethod(String name) {
		return "<init>".equals(name);
	}

	public static boolean isSpecial(String name) {
		return "<init>".equals(name) || "<clinit>".equals(name);
	}

	public static boolean isStatic(int access) {
		return (access & ACC_STATIC) != 0;
	}

	public static boolean isInterface(int access) {
		return (access & ACC_INTERFACE) != 0;
	}

	/** "a.b.C.name(Ljava/lang/String;)V" */
	public static String makeMethodFullName(String className, String name, String desc) {
		// The descriptor is appended unchanged: "a/b/C", "run" and "()V" give "a.b.C.run()V".
		return makeClassAndMethod(className, name) + desc;
	}

	/** "a.b.C.name" */
	public static String makeClassAndMethod(String className, String name) {
		return className.replace('/', '.') + "." + name;
	}

	/** The local slot of the first String parameter, or -1. */
	public static int getStringIdx(int access, String desc) {
		return getTypeIdx(access, desc, stringType);
	}

	/** The local slot of the first parameter of the given type, or -1. */
	public static int getTypeIdx(int access, String desc, Type type) {
		// Slot 0 holds this in an instance method, so parameters start at 1, and each one advances
		// the slot by its size. For an instance method (JLjava/lang/String;)V, the long fills
		// slots 1 and 2, so 3 is returned.
		int idx = isStatic(access) ? 0 : 1;
		for (Type t : Type.getArgumentTypes(desc)) {
			// Type equality compares descriptors, so a parameter declared as Object or
			// CharSequence does not count as the String.
			if (t.equals(type))
				return idx;
			idx += t.getSize();
		}
		return -1;
	}

	/** "public final class ", "public interface " */
	public static String getClassAccessString(int access) {
		StringBuilder sb = new StringBuilder();
		if ((access & ACC_PUBLIC) != 0)
			sb.append("public ");
		if ((access & ACC_FINAL) != 0)
			sb.append("final ");
		// Interface is tested first because interfaces also carry ACC_ABSTRACT and would otherwise
		// read "abstract class".
		if (isInterface(access))
			sb.append("interface ");
		else if ((access & ACC_ENUM) != 0)
			sb.append("enum ");
		else
			sb.append((access & ACC_ABSTRACT) != 0 ? "abstract class " : "class ");
		return sb.toString();
	}

	/** "public static " etc.; abstract is left out for interface methods. */
	public static String getMethodAccessString(int access, boolean isInterface) {
		StringBuilder sb = new StringBuilder();
		// At most one of public, protected and private is written; a package-private method gets
		// none of them.
		if ((access & ACC_PUBLIC) != 0)
			sb.append("public ");
		else if ((access & ACC_PROTECTED) != 0)
			sb.append("protected ");
		else if ((access & ACC_PRIVATE) != 0)
			sb.append("private ");
		if (isStatic(access))
			sb.append("static ");
		if ((access & ACC_FINAL) != 0)
			sb.append("final ");
		if ((access & ACC_ABSTRACT) != 0 && !isInterface)
			sb.append("abstract ");
		if ((access & ACC_SYNCHRONIZED) != 0)
			sb.append("synchronized ");
		if ((access & ACC_NATIVE) != 0)
			sb.append("native ");
		return sb.toString();
	}

	/** "(int,java.lang.String)" */
	public static String getArgString(String desc) {
		StringBuilder sb = new StringBuilder("(");
		Type[] args = Type.getArgumentTypes(desc);
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(args[i].getClassName());
		}
		return sb.append(')').toString();
	}

	/** "void", "java.lang.String" */
	public static String getReturnString(String desc) {
		return Type.getReturnType(desc).getClassName();
	}

	/** Dotted names joined by ','. */
	public static String infToString(String[] interfaces) {
		StringBuilder sb = new StringBuilder();
		// A null array yields an empty string rather than failing.
		for (int i = 0; interfaces != null && i < interfaces.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(interfaces[i].replace('/', '.'));
		}
		return sb.toString();
	}

	/** Boxes the primitive value on top of the stack; references stay as they are. */
	public static void box(MethodVisitor mv, Type t) {
		String box;
		switch (t.getSort()) {
		case Type.BOOLEAN: box = "java/lang/Boolean"; break;
		case Type.CHAR: box = "java/lang/Character"; break;
		case Type.BYTE: box = "java/lang/Byte"; break;
		case Type.SHORT: box = "java/lang/Short"; break;
		case Type.INT: box = "java/lang/Integer"; break;
		case Type.FLOAT: box = "java/lang/Float"; break;
		case Type.LONG: box = "java/lang/Long"; break;
		case Type.DOUBLE: box = "java/lang/Double"; break;
		// Object, array and void sorts leave the stack unchanged.
		default: return;
		}
		// For example, an int becomes a call to Integer.valueOf(I)Ljava/lang/Integer;.
		mv.visitMethodInsn(INVOKESTATIC, box, "valueOf", "(" + t.getDescriptor() + ")L" + box + ";", false);
	}

	/** Pushes an Object[] holding the method's arguments, primitives boxed. */
	public static void PUSHARGS(MethodVisitor mv, Type[] params, boolean isStatic) {
		// AASTORE consumes the array, the index and the value, so DUP keeps the array on the stack
		// for the next element and for the caller. For a static (ILjava/lang/String;), it builds
		// Object[2] holding Integer.valueOf of slot 0 and the String from slot 1.
		PUSH(mv, params.length);
		mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
		int idx = isStatic ? 0 : 1;
		for (int i = 0; i < params.length; i++) {
			mv.visitInsn(DUP);
			PUSH(mv, i);
			// getOpcode(ILOAD) yields ILOAD, LLOAD, FLOAD, DLOAD or ALOAD by type, with boolean,
			// byte, char and short all loading through ILOAD.
			mv.visitVarInsn(params[i].getOpcode(ILOAD), idx);
			box(mv, params[i]);
			mv.visitInsn(AASTORE);
			// long and double take two slots, so the next parameter's slot skips one.
			idx += params[i].getSize();
		}
	}
}
