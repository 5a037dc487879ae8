/*
 * Hooks driver Statement methods that take the SQL text as their first argument, plus
 * executeBatch()[I. Each one goes to its own TraceSQL visitor, keyed by the class name that visit
 * records.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.jdbc.StExecute;
import valvadex.agent.asm.jdbc.StExecuteBatch;
import valvadex.agent.asm.jdbc.StExecuteQuery;
import valvadex.agent.asm.jdbc.StExecuteUpdate;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Driver Statement classes: execute(String...)Z, executeQuery(String)ResultSet,
 * executeUpdate(String...)I and executeBatch()[I are traced through TraceSQL.
 */
class StatementCV extends ClassVisitor implements Opcodes {
	private String owner;

	public StatementCV(ClassVisitor cv) {
		super(IASM.API, cv);
	}

	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		// owner is set here, before any method is visited, and every hook built below needs it.
		owner = name;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Native methods are not excluded here, unlike in the other JDBC visitors.
		if (mv == null || (access & (ACC_STATIC | ACC_ABSTRACT)) != 0)
			return mv;
		// execute(Ljava/lang/String;I)Z and execute(Ljava/lang/String;)Z both match, while
		// execute()Z does not. executeQuery still needs its exact one-argument descriptor.
		boolean sqlFirst = desc.startsWith("(Ljava/lang/String;");
		if ("execute".equals(name) && sqlFirst && desc.endsWith(")Z"))
			return new StExecute(access, desc, mv, owner, name);
		if ("executeQuery".equals(name) && "(Ljava/lang/String;)Ljava/sql/ResultSet;".equals(desc))
			return new StExecuteQuery(access, desc, mv, owner, name);
		if ("executeUpdate".equals(name) && sqlFirst && desc.endsWith(")I"))
			return new StExecuteUpdate(access, desc, mv, owner, name);
		if ("executeBatch".equals(name) && "()[I".equals(desc))
			return new StExecuteBatch(access, desc, mv, owner, name);
		return mv;
	}
}
