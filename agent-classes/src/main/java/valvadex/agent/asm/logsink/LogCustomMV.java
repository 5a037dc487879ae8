/*
 * Method visitor that, on method entry, passes the method's first String parameter to the static
 * logcustom(String) hook on LogTracer, or null when there is no String parameter. The original
 * code runs after the hook.
 */
package valvadex.agent.asm.logsink;

import valvadex.agent.asm.IASM;
import valvadex.logsink.fw.LogTracer;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class LogCustomMV extends LocalVariablesSorter implements Opcodes {
	private static final String HOOK_CLASS = LogTracer.class.getName().replace('.', '/');
	private static final String METHOD_NAME = "logcustom";
	private static final String METHOD_SIGNATURE = "(Ljava/lang/String;)V";

	private boolean isStatic=false;
	private Type[] paramTypes=null;

	public LogCustomMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic) {
		super(IASM.API, access, desc, mv);
		this.isStatic=isStatic;
		this.paramTypes=paramTypes;
	}

	public void visitCode() {
		// Static methods start their parameters at slot 0, while instance methods keep slot 0 for
		// this.
		int sidx=isStatic?0:1;
		boolean flag=false;
		for(int i=0;i<paramTypes.length;i++){
			Type tp=paramTypes[i];
			if("java/lang/String".equals(tp.getInternalName())){
				mv.visitVarInsn(ALOAD, sidx);
				flag=true;
				break;
			}else{
				// long and double take two slots. For an instance method (long, String), the
				// String is found at slot 1 + 2 = 3.
				sidx+=tp.getSize();
			}
		}
		if(flag==false){
			mv.visitInsn(ACONST_NULL); // push null		
		}	
		mv
				.visitMethodInsn(INVOKESTATIC, HOOK_CLASS, METHOD_NAME, METHOD_SIGNATURE, false);
		
		
		mv.visitCode();
	}
}
