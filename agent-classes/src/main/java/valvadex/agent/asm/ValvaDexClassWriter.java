/*
 * A ClassWriter whose common-superclass lookup reads class files as resources instead of loading
 * classes. It searches the loader in AgentTransformer.hookingCtx, then that loader's parents, then
 * the system loader. ASM calls getCommonSuperClass while computing stack map frames. The answer
 * comes from interface checks or from comparing the two superclass chains, and Object is returned
 * when either type cannot be found.
 */
package valvadex.agent.asm;

import java.io.IOException;
import java.io.InputStream;

import valvadex.agent.Logger;
import valvadex.lang.STOP;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;

public class ValvaDexClassWriter extends ClassWriter {
	public ValvaDexClassWriter(int flags) {
		super(flags);
	}

	protected String getCommonSuperClass(final String type1, final String type2) {
		try {
			ClassReader info1 = typeInfo(type1);
			ClassReader info2 = typeInfo(type2);
			if (info1 == null || info2 == null) {
				// Unresolvable class: fall back to Object and log it so that a
				// following VerifyError on this class can be traced back.
				ClassLoader ctxLoader = valvadex.agent.AgentTransformer.hookingCtx.get();
				Logger.println("AsmFrame", 10, "MERGE-UNRESOLVED class=" + valvadex.agent.AgentTransformer.hookingClass.get()
						+ " type1=" + type1 + "(" + (info1 != null ? "RESOLVED" : "NULL") + ")"
						+ " type2=" + type2 + "(" + (info2 != null ? "RESOLVED" : "NULL") + ")"
						+ " loader=" + (ctxLoader == null ? "null" : ctxLoader.getClass().getName())
						+ " fallback=Object (frame-risk: check for a following VerifyError on this class)");
				return "java/lang/Object";
			}
			// If type1 is an interface, the result is type1 when type2 implements it. It is type2
			// when both are interfaces and type1 implements type2, and Object otherwise.
			if ((info1.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
				if (typeImplements(type2, info2, type1)) {
					return type1;
				}
				if ((info2.getAccess() & Opcodes.ACC_INTERFACE) != 0
						&& typeImplements(type1, info1, type2)) {
					return type2;
				}
				return "java/lang/Object";
			}
			// Only type2 is an interface here, and it is the answer when type1 implements it.
			if ((info2.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
				if (typeImplements(type1, info1, type2)) {
					return type2;
				}
				return "java/lang/Object";
			}
			// Each buffer lists the chain from the type up to, but not including, Object, as
			// ';'-prefixed names. For example, C extends B gives ";C;B".
			StringBuffer b1 = typeAncestors(type1, info1);
			StringBuffer b2 = typeAncestors(type2, info2);
			String result = "java/lang/Object";
			int end1 = b1.length();
			int end2 = b2.length();
			// The chains are compared from their Object end. For ";C;B" and ";D;B" the last
			// segments match, so the result becomes B. The next pair, C and D, differ, so B is
			// returned.
			while (true) {
				int start1 = b1.lastIndexOf(";", end1 - 1);
				int start2 = b2.lastIndexOf(";", end2 - 1);
				// Unequal segment lengths mean the names differ, so equals is skipped. A chain
				// that runs out also ends the walk.
				if (start1 != -1 && start2 != -1 && end1 - start1 == end2 - start2) {
					String p1 = b1.substring(start1 + 1, end1);
					String p2 = b2.substring(start2 + 1, end2);
					if (p1.equals(p2)) {
						result = p1;
						end1 = start1;
						end2 = start2;
					} else {
						return result;
					}
				} else {
					return result;
				}
			}
		} catch (STOP t){
			StringBuffer sb = new StringBuffer();
			sb.append("[ASM] ").append(valvadex.agent.AgentTransformer.hookingClass.get());
			sb.append(" CheckSuper(");
			sb.append(type1).append(",").append(type2).append(") fail to load ").append(t.getMessage());
			
			Logger.green(sb.toString());
			throw t;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private StringBuffer typeAncestors(String type, ClassReader info) throws IOException {
		StringBuffer b = new StringBuffer();
		while (!"java/lang/Object".equals(type)) {
			b.append(';').append(type);
			// Throws when a non-Object ancestor has no readable class file, instead of returning a
			// partial chain.
			if (info==null) {
				throw new STOP(type);				
			}			
			type = info.getSuperName();
			info = typeInfo(type);
		}
		return b;
	}

	private boolean typeImplements(String type, ClassReader info, String itf)
			throws IOException {
		// Walks the superclass chain, checking each class's direct interfaces and then recursing
		// into them for inherited ones. An unreadable class ends the walk and returns false.
		while (!"java/lang/Object".equals(type) && info != null) {
			String[] itfs = info.getInterfaces();
			for (int i = 0; i < itfs.length; ++i) {
				if (itfs[i].equals(itf)) {
					return true;
				}
			}
			for (int i = 0; i < itfs.length; ++i) {
				if (typeImplements(itfs[i], typeInfo(itfs[i]), itf)) {
					return true;
				}
			}
			type = info.getSuperName();
			info = typeInfo(type);
		}
		return false;
	}

	private ClassReader typeInfo(final String type) throws IOException {
		String resource = type + ".class";
		ClassLoader loader = valvadex.agent.AgentTransformer.hookingCtx.get();
		InputStream is = null;
		String src = null;
		try {
			if (loader == null) {
				// No hooking loader: resolve via the system classloader resources.
				is = ClassLoader.getSystemResourceAsStream(resource);
				if (is != null) src = "system";
			} else {
				// 1) The loader that defined the current (hooked) class first.
				is = loader.getResourceAsStream(resource);
				if (is != null) src = "hookingCtx";

				// 2) Walk the parent chain, resources only (loadClass() is never
				// called), capped at 16 levels.
				if (is == null) {
					ClassLoader parent = loader.getParent();
					int depth = 0;
					while (parent != null && depth < 16) {
						is = parent.getResourceAsStream(resource);
						if (is != null) { src = "parent:" + parent.getClass().getName(); break; }
						parent = parent.getParent();
						depth++;
					}
				}

				// 3) System loader fallback.
				if (is == null) {
					is = ClassLoader.getSystemResourceAsStream(resource);
					if (is != null) src = "system";
				}
			}
			// Resolution diagnostic: logs the loader and which source resolved
			// the type, or NULL(all-sources) when none did.
			if (valvadex.agent.conf.ConfDebug.debug_asm_frame_enabled) {
				Logger.green("AsmFrame", "typeInfo type=" + type
						+ " loader=" + (loader == null ? "null" : loader.getClass().getName())
						+ " -> " + (is == null ? "NULL(all-sources)" : "RESOLVED via " + src));
			}
			if (is == null) {
				return null;
			}
			// The stream is closed in finally, after ClassReader has read it. Null is returned
			// when no source has the class file.
			return new ClassReader(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}
}
