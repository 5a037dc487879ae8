/*
 * Weaves setXxx(int, value) on a prepared statement. At entry it reads the SqlParameter field and,
 * if the field is not null, calls TraceSQL.set with the field, the index and the value.
 * getSetSignature decides which setters are traced and which descriptor is used: String-valued
 * setters and setNull use the String form, and the names in valueSetters use the Object form.
 * Setters absent from both groups get null, and callers do not hook them.
 */
package valvadex.agent.asm.jdbc;

import java.util.HashSet;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfDebug;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * setXxx(int index, value, ...) of a prepared statement: on entry the value (null for setNull) is
 * recorded with TraceSQL.set in the statement's _wsqlparam_, when the field is set.
 */
public class PsSetMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL = JdbcAsm.TRACE_SQL;
	private static final String PARAM_DESC = "Lvalvadex/agent/trace/SqlParameter;";
	private static final String SET_STRING = "(" + PARAM_DESC + "ILjava/lang/String;)V";
	private static final String SET_OBJECT = "(" + PARAM_DESC + "ILjava/lang/Object;)V";
	/**
	 * These names are traced with the Object form of TraceSQL.set, so their values are passed
	 * boxed.
	 */
	private static final HashSet<String> valueSetters = new HashSet<String>();
	static {
		String[] names = { "setBoolean", "setByte", "setShort", "setInt", "setLong", "setFloat", "setDouble",
				"setBigDecimal", "setBytes", "setDate", "setTime", "setTimestamp", "setObject" };
		for (int i = 0; i < names.length; i++)
			valueSetters.add(names[i]);
	}

	/** The TraceSQL.set descriptor the setter is traced with, or null when the setter is not traced (streams, lobs, ...). */
	public static String getSetSignature(String owner, String name) {
		if ("setString".equals(name) || "setNString".equals(name) || "setNull".equals(name))
			return SET_STRING;
		if (valueSetters.contains(name))
			return SET_OBJECT;
		return null;
	}

	private String owner;
	private String name;
	private String setSignature;
	private Type value;

	public PsSetMV(int access, String name, String desc, MethodVisitor mv, String owner) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
		this.name = name;
		this.setSignature = getSetSignature(owner, name);
		// Needs a descriptor with at least two arguments; PreparedStatementCV checks this before
		// it builds the visitor.
		this.value = Type.getArgumentTypes(desc)[1];
		if (ConfDebug.debug_hook_pstmt_set_enabled)
			Logger.println("BCI", "jdbc-pstmt-set " + owner + "." + name + desc);
	}

	@Override
	public void visitCode() {
		Label skip = new Label();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, PARAM_DESC);
		// When no parameter holder has been set on this statement, the whole call is skipped and
		// the setter runs unchanged.
		mv.visitJumpInsn(IFNULL, skip);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, PARAM_DESC);
		// Slot 0 is this and slot 1 is the int index, so the value always starts at slot 2.
		mv.visitVarInsn(ILOAD, 1);
		if ("setNull".equals(name)) {
			mv.visitInsn(ACONST_NULL);
		} else {
			// getOpcode picks the load for the value type. For setLong(IJ)V it gives LLOAD from
			// slot 2, and the value is then boxed for the Object form.
			mv.visitVarInsn(value.getOpcode(ILOAD), 2);
			AsmUtil.box(mv, value);
		}
		mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "set", setSignature, false);
		mv.visitLabel(skip);
		// The recording code comes before the original body, so each traced setter call records
		// its value before the driver handles it.
		mv.visitCode();
	}
}
