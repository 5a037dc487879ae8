/*
 * Static helpers for weaving built on the ASM tree API. They copy method and field headers and
 * rebuild methods by replaying them through visitors. Those visitors drop line numbers, labels or
 * JSR subroutines, or redirect owners from the weave class to the target class. Other helpers
 * move, copy or merge annotations between methods. toBytes writes a ClassNode back to bytes with a
 * writer chosen by class version, and isEmptyConst spots a no-argument constructor that does
 * nothing but the super call.
 */
package valvadex.agent.asm.weaving;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ValvaDexClassWriter;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.JSRInlinerAdapter;
import valvadex.org.objectweb.asm.commons.Method;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.InsnList;
import valvadex.org.objectweb.asm.tree.LabelNode;
import valvadex.org.objectweb.asm.tree.MethodNode;

public final class WeaveUtil {

	/**
	 * Call sites of OriginMethod.call() are matched against this type and method.
	 */
	public static final Type ORIGIN_CLASS = Type.getType(OriginMethod.class);
	public static final Method CALL_METHOD = new Method("call", Type.getType(Object.class), new Type[] {});

	/**
	 * True when the call is owned by OriginMethod and has descriptor ()Ljava/lang/Object;; the
	 * name argument is not compared.
	 */
	public static boolean isOriginMethodInvocation(final String owner, final String name, final String desc) {
		return owner.equals(ORIGIN_CLASS.getInternalName()) && desc.equals(CALL_METHOD.getDescriptor());
	}

	/**
	 * Creates an empty method with the same header as source; its body comes from replaying source
	 * into it. source.exceptions must not be null.
	 */
	public static MethodNode newMethodNode(final MethodNode source) {
		return new MethodNode(IASM.API, source.access, source.name, source.desc, source.signature, source.exceptions.toArray(new String[source.exceptions.size()]));
	}

	public static FieldNode newFieldNode(final FieldNode source) {
		return new FieldNode(IASM.API, source.access, source.name, source.desc, source.signature, source.value);
	}

	/**
	 * accept replays instructions, try-catch blocks and annotations, so the new node ends up with
	 * a full body.
	 */
	public static MethodNode copy(final MethodNode source) {
		final MethodNode result = newMethodNode(source);
		source.accept(result);
		return result;
	}

	/**
	 * Storing the node in label.info lets MethodNode map this Label back to the same LabelNode
	 * rather than creating a new one.
	 */
	public static LabelNode makeLabelNode() {
		final LabelNode labelNode = new LabelNode();
		labelNode.getLabel().info = labelNode;
		return labelNode;
	}

	/*
	 * Method manipulation.
	 */
	public static MethodNode getMethodNode(final ClassNode classnode, final String methodName, final String methodDesc) {
		// Both name and descriptor must match because overloads share a name; returns the first
		// hit or null.
		for (final MethodNode method: classnode.methods) {
			if (method.name.equals(methodName) && method.desc.equals(methodDesc))
				return method;
		}

		return null;
	}

	public static MethodNode removeLineNumbers(final MethodNode method) {
		final MethodNode result = newMethodNode(method);
		// Every visit except line numbers is forwarded to result.
		method.accept(new MethodVisitor(IASM.API, result) {
			@Override
			public void visitLineNumber(final int line, final Label start) {
				// drop Line Numbers
			}
		});
		return result;
	}
	public static MethodNode removeLabelNode(final MethodNode method) {
		final MethodNode result = newMethodNode(method);
		// Labels are not forwarded to result; all other visits pass through.
		method.accept(new MethodVisitor(IASM.API, result) {
			@Override
			public void visitLabel(final Label label) {
				// drop Labels
			}
		});
		return result;
	}
	public static MethodNode removeJSRInstructions(final MethodNode method) {
		final MethodNode result = newMethodNode(method);
		// JSRInlinerAdapter collects the method, inlines JSR/RET subroutines at visitEnd and
		// passes the inlined code to result, since frames cannot be computed for JSR code.
		method.accept(new JSRInlinerAdapter(result, method.access, method.name, method.desc, method.signature, method.exceptions.toArray(new String[method.exceptions.size()])));
		return result;
	}

	/*
	 * Class manipulation.
	 */

	public static String getClassResourceName(final String internalName) {
		// Accepts dotted or slashed names, so a.b.C becomes a/b/C.class; a name already ending in
		// .class is returned unchanged.
		if (internalName.endsWith(".class"))
			return internalName;
		return internalName.replace('.', '/') + ".class";
	}

	public static byte[] toBytes(final ClassNode n) {
		final ClassWriter cw = getClassWriter(n.version);
		n.accept(cw);
		return cw.toByteArray();
	}

	/**
	 * version is the ASM value minor << 16 | major. Versions 45 to 50 with minor 0, and 196653 (3
	 * << 16 | 45), compute only max stack and locals. Any other value, including 50 with a nonzero
	 * minor, also computes stack map frames, since class files may carry them from 50 on and must
	 * from 51 on.
	 */
	public static ClassWriter getClassWriter(int version) {
		ClassWriter cw;
		switch (version) {
		case (45 | (0 << 16)): // 1.1
		case (46 | (0 << 16)): // 1.2
		case (47 | (0 << 16)): // 1.3
		case (48 | (0 << 16)): // 1.4
		case (49 | (0 << 16)): // 1.5
		case (50 | (0 << 16)): // 1.6
		case (196653): // 45.3
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS);
			break;
		default:
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS + ClassWriter.COMPUTE_FRAMES);
			break;
		}
		return cw;
	}
	/**
	 * When weave and target class are the same, the input node itself is returned. Otherwise a
	 * copy is made in which field and method instructions owned by weaveClass point at
	 * targetClass. Type instructions and descriptors are left as they are.
	 */
	public static MethodNode replace(MethodNode method,final String weaveClass, final String targetClass) {
		if (weaveClass.equals(targetClass))
			return method;

		MethodNode out = newMethodNode(method);
		method.accept(new MethodVisitor(IASM.API, out) {
			@Override
			public void visitFieldInsn(int opcode, String owner, String name,	String descriptor) {
				if (owner.equals(weaveClass)) {
					owner = targetClass;
				}
				super.visitFieldInsn(opcode, owner, name, descriptor);
			}

			@Override
			public void visitMethodInsn(int opcode, String owner, String name,	String descriptor, boolean isInterface) {
				if (owner.equals(weaveClass)) {
					owner = targetClass;
				}
				super.visitMethodInsn(opcode, owner, name, descriptor,isInterface);
			}
		});

		return out;
	}
	/**
	 * dest gets new lists holding the same AnnotationNode objects, and src is left with empty
	 * lists. A null or empty src list leaves the matching list of dest untouched.
	 */
	public static void moveAnnotation(MethodNode src,MethodNode dest){
		if(src.visibleAnnotations !=null && src.visibleAnnotations.size()>0){
			dest.visibleAnnotations = new ArrayList<AnnotationNode>();
			for(AnnotationNode a : src.visibleAnnotations){
				dest.visibleAnnotations.add(a);
			}
			src.visibleAnnotations = new ArrayList<AnnotationNode>(1);
		}
		if(src.invisibleAnnotations !=null && src.invisibleAnnotations.size()>0){
			dest.invisibleAnnotations = new ArrayList<AnnotationNode>();
			for(AnnotationNode a : src.invisibleAnnotations){
				dest.invisibleAnnotations.add(a);
			}
			src.invisibleAnnotations = new ArrayList<AnnotationNode>(1);
		}
	}
	/**
	 * Unlike moveAnnotation, src keeps its annotations, so both methods share the AnnotationNode
	 * objects.
	 */
	public static void copyAnnotation(MethodNode src,MethodNode dest){
		if(src.visibleAnnotations !=null && src.visibleAnnotations.size()>0){
			dest.visibleAnnotations = new ArrayList<AnnotationNode>();
			for(AnnotationNode a : src.visibleAnnotations){
				dest.visibleAnnotations.add(a);
			}
		}
		if(src.invisibleAnnotations !=null && src.invisibleAnnotations.size()>0){
			dest.invisibleAnnotations = new ArrayList<AnnotationNode>();
			for(AnnotationNode a : src.invisibleAnnotations){
				dest.invisibleAnnotations.add(a);
			}
		}
	}
	
	public static List<AnnotationNode> merge(List<AnnotationNode> src,List<AnnotationNode> dest){
		if(src==null || src.isEmpty()) return dest;
		if(dest==null || dest.isEmpty()) return new ArrayList<AnnotationNode>(src);
		
		Map<String, AnnotationNode> annotationMap = new HashMap<String, AnnotationNode>();
		
		for (AnnotationNode compositeAnnotation : dest)
			annotationMap.put(compositeAnnotation.desc, compositeAnnotation);
		
		for (AnnotationNode weaveAnnotation : src)
			annotationMap.put(weaveAnnotation.desc, weaveAnnotation);
		
		return new ArrayList<AnnotationNode>(annotationMap.values());
	}
	/**
	 * True only for an unannotated no-argument constructor whose body is one ALOAD, one
	 * INVOKESPECIAL and RETURN, such as aload_0; invokespecial super.<init>; return. Which slot is
	 * loaded and which method is invoked are not checked.
	 */
	public static boolean isEmptyConst(MethodNode method) {
		if(method.name.equals("<init>")==false || method.desc.equals("()V")==false)
			return false;
		if(method.visibleAnnotations !=null || method.invisibleAnnotations !=null)
			return false;
		
		final int STAT_START = 0;
		final int STAT_ALOAD = 1;
		final int STAT_METHOD = 2;
		int state = STAT_START;
		InsnList instructions = method.instructions; 
		for(int i= 0,size = instructions.size(); i < size;i++){
			AbstractInsnNode node = instructions.get(i);
			// Labels, line numbers and frames have opcode -1 and fall to the default branch, where
			// they are skipped.
			switch(node.getOpcode()){
			case Opcodes.RETURN:
				// RETURN ends the scan and passes only if the super call has been seen.
				return state==STAT_METHOD;
			case Opcodes.ALOAD:
				if(state!=STAT_START) return false;
				state=STAT_ALOAD;
				break;
			case Opcodes.INVOKESPECIAL:
				if(state!=STAT_ALOAD) return false;
				state=STAT_METHOD;
				break;
			default:
				if(node.getType() == AbstractInsnNode.LINE || node.getType() == AbstractInsnNode.LABEL || node.getType() == AbstractInsnNode.FRAME){
					continue;
				}
				return false;
			}
		}
		// Reached only when the list has no RETURN.
		return false;
    }
}
