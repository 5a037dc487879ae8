package valvadex.agent.instrumentation.virtualthread;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Instrumentation for java.lang.VirtualThread.
 *
 * Virtual Thread는 carrier thread를 재사용하므로
 * mount / unmount 시 ThreadLocal 컨텍스트를 명시적으로 재연결/분리한다.
 *
 * 생성 시 부모 TraceContext(txid, mtid)를 VirtualThreadState에 저장하고,
 * mount 시 자식 TraceContext를 Tx로 등록, unmount 시 detach,
 * 완료 시 자식 context 종료.
 *
 * mount 없이 종료된 VT의 상태는 store에 남을 수 있으나,
 * store는 최대 크기(10000)를 넘으면 오래된 엔트리부터 제거된다.
 */
public class VirtualThreadInstrumentation extends IASM implements Opcodes {

	private static final String CATEGORY = "VThread";

	private static final HashSet<String> TARGET_CLASSES = new HashSet<String>();

	static {
		TARGET_CLASSES.add("java/lang/VirtualThread");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(TARGET_CLASSES);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Only VirtualThread is rewritten; any other class is passed through unchanged.
		if (!"java/lang/VirtualThread".equals(className)) {
			return cv;
		}
		Logger.println(CATEGORY, "transforming: " + className);
		return new VirtualThreadClassVisitor(cv);
	}
}
