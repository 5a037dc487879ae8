/*
 * Rewrites a copy of a weave method so that its placeholder origin call becomes a direct call to
 * the prefixed original method, passing along the weave method's own receiver and arguments.
 * replace copies the method and finds the first call that WeaveUtil.isOriginMethodInvocation
 * accepts. It pushes this (unless static) and each argument, emits the prefixed call, and adapts
 * the instructions after it to the return type. Two labels bracket the new call. isMerged and
 * getMethodNode only report what replace produced, so they carry a result only after replace has
 * run.
 */
package valvadex.agent.asm.weaving;

import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.InsnList;
import valvadex.org.objectweb.asm.tree.InsnNode;
import valvadex.org.objectweb.asm.tree.LabelNode;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.org.objectweb.asm.tree.TypeInsnNode;
import valvadex.org.objectweb.asm.tree.VarInsnNode;

public class OriginMethodCall {
    private final String weaveClass;
    private final MethodNode weaveMethod;
    private MethodNode result;
    private boolean okMerge;
    private LabelNode startCallOrigin = null;
    private LabelNode endCallOrigin = null;

    public OriginMethodCall(String weaveClass, MethodNode weaveMethod) {
        this.weaveClass = weaveClass;
        this.weaveMethod = weaveMethod;
    }

    /**
     * origin 호출을 methodPrefix가 붙은 원래 method 호출로 바꾸는처리
     *
     * @return 현재 OriginMethodCall instance
     */
    public OriginMethodCall replace(String methodPrefix) {
        // Edits a copy so weaveMethod itself stays unchanged; when no origin call exists the
        // unmodified copy is kept with okMerge false.
        MethodNode result = WeaveUtil.copy(weaveMethod);
        MethodInsnNode originCallInsn = OriginMethodCall.findOriginMethodCall(result.instructions);
        if (originCallInsn == null) {
            okMerge = false;
            this.result = result;
            return this;
        }

        startCallOrigin = WeaveUtil.makeLabelNode();
        endCallOrigin = WeaveUtil.makeLabelNode();
        // The start label goes before the loads inserted below, so the labeled range covers
        // argument setup as well as the call.
        result.instructions.insertBefore(originCallInsn, startCallOrigin);

        final int access = weaveMethod.access;
        boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
        // Counts local variable slots; for an instance method slot 0 holds this, so the first
        // argument starts at slot 1.
        int index = 0;

        if (!isStatic) {
            result.instructions.insertBefore(originCallInsn,
                    new VarInsnNode(Opcodes.ALOAD, index++));
        }

        // Example: for instance method (JD)V, this loads from slot 0, the long with LLOAD from
        // slot 1, the double with DLOAD from slot 3, because long and double each take two slots.
        for (Type argType : Type.getArgumentTypes(result.desc)) {
            result.instructions.insertBefore(originCallInsn,
                    new VarInsnNode(argType.getOpcode(Opcodes.ILOAD), index));
            index += argType.getSize();
        }
        // The call reuses result.desc on weaveClass, so the prefixed original must have the same
        // descriptor as the weave method.
        int invokeOpcode = isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKEVIRTUAL;

        result.instructions.insertBefore(originCallInsn,
                new MethodInsnNode(invokeOpcode, weaveClass, methodPrefix + result.name,
                        result.desc, false));

        // The return type is taken from the weave method's descriptor, not the origin call's, and
        // decides how the following instructions are adapted.
        Type returnType = Type.getReturnType(this.weaveMethod.desc);
        AbstractInsnNode nextInsn = originCallInsn.getNext();
        switch (returnType.getSort()) {
            case Type.VOID:
                // A void original leaves nothing on the stack, so the POP that discarded the
                // origin call's value must go; any other following opcode aborts the rewrite.
                if (nextInsn.getOpcode() != Opcodes.POP) {
                    throw new RuntimeException("invalid op code for Void return op=" + nextInsn.getOpcode());
                } else {
                    result.instructions.remove(nextInsn);
                    result.instructions.insert(originCallInsn, endCallOrigin);
                }
                break;
            case Type.SHORT:
            case Type.LONG:
            case Type.INT:
            case Type.FLOAT:
            case Type.DOUBLE:
            case Type.CHAR:
            case Type.BYTE:
            case Type.BOOLEAN:
                // A one-slot primitive keeps the existing POP, while a long or double needs POP2
                // in its place.
                if (nextInsn.getOpcode() == Opcodes.POP) {
                    // 입력 method return값이 method 내부에서 pop되는 경우 -> long/double value의 경우 pop2
                    // 필요. origin method call return 값 pop 처리.
                    if (returnType.getSize() == 2) {
                        result.instructions.remove(nextInsn);
                        result.instructions.insert(originCallInsn, new InsnNode(Opcodes.POP2));
                    }
                    result.instructions.insert(originCallInsn, endCallOrigin);
                } else {
                    if (nextInsn.getOpcode() == Opcodes.CHECKCAST) {
                        // 입력된 method의 call이 cast하는경우 cast와 뒤따르는 invokevirtual 호출을 삭제해서
                        // primitive return 값을 그대로 사용한다.

                        TypeInsnNode castInsn = (TypeInsnNode) nextInsn;
                        // origin call에 대한 cast 삭제
                        result.instructions.remove(castInsn);

                        // The INVOKEVIRTUAL after the removed cast is dropped by opcode alone,
                        // leaving the primitive returned by the original on the stack.
                        AbstractInsnNode thirdInsn = originCallInsn.getNext();
                        if (thirdInsn.getOpcode() == Opcodes.INVOKEVIRTUAL) {
                            MethodInsnNode invokeInsn = (MethodInsnNode) thirdInsn;
                            result.instructions.remove(invokeInsn);
                        }
                    }
                    result.instructions.insert(originCallInsn, endCallOrigin);
                }
                break;
            case Type.ARRAY:
            case Type.OBJECT:
                if (nextInsn.getOpcode() == Opcodes.CHECKCAST) {
                    // The end label is placed after the cast first so it keeps a valid position
                    // whether or not the cast is removed next.
                    result.instructions.insert(nextInsn, endCallOrigin);

                    // 입력된 method의 call이 cast하는경우 cast target이 return type과
                    // 같은 타입이면 cast를 삭제해주고, 다른 타입이면 cast를 그대로 둔다.
                    TypeInsnNode castInsn = (TypeInsnNode) nextInsn;
                    // A cast to exactly the return type is redundant and removed; a cast to
                    // another type, such as String when the method returns Object, is kept.
                    if (Type.getObjectType(castInsn.desc).equals(returnType)) {
                        result.instructions.remove(castInsn);
                    }
                } else {
                    result.instructions.insert(originCallInsn, endCallOrigin);
                }
                break;
            default:
                // Any other type sort aborts the rewrite with an exception.
                throw new RuntimeException("invalid return type=" + returnType.getSort());
        }

        // The placeholder is removed last because every insertion above used it as the anchor.
        result.instructions.remove(originCallInsn);
        okMerge = true;
        this.result = result;
        return this;
    }

    /**
     * Scans in instruction order and returns only the first matching call, or null when none
     * matches, so later origin calls stay as they are.
     */
    public static MethodInsnNode findOriginMethodCall(final InsnList instructions) {
        int size = instructions.size();
        for (int i = 0; i < size; i++) {
            AbstractInsnNode insn = instructions.get(i);
            if (insn.getType() == AbstractInsnNode.METHOD_INSN) {
                MethodInsnNode methodInsn = (MethodInsnNode) insn;
                if (WeaveUtil.isOriginMethodInvocation(methodInsn.owner, methodInsn.name, methodInsn.desc)) {
                    return methodInsn;
                }
            }
        }
        return null;
    }

    public boolean isMerged() {
        return okMerge;
    }

    public MethodNode getMethodNode() {
        return result;
    }
}
