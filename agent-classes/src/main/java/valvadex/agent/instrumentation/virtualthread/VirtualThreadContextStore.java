package valvadex.agent.instrumentation.virtualthread;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTraceBackground;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.LongKeyLinkedMap;

/**
 * VirtualThreadId를 키로 VirtualThreadState를 저장하는 저장소.
 * 최대 크기를 넘어 밀려난 엔트리는 overflowed() 콜백에서 자식 컨텍스트를 강제 종료.
 */
public class VirtualThreadContextStore {

	private static final String CATEGORY = "VThread";
	/**
	 * Caps entries for threads that never reach afterDone; past the limit the oldest entry is
	 * evicted through overflowed().
	 */
	private static final int MAX_ENTRIES = 10000;

	private static final LongKeyLinkedMap<VirtualThreadState> store =
			new LongKeyLinkedMap<VirtualThreadState>(1013, 0.75f) {
		@Override
		protected void overflowed(long key, VirtualThreadState value) {
			// overflow 발생: 미완료 자식 컨텍스트를 강제 종료
			Logger.println(CATEGORY, 10, "store overflowed: threadId=" + key);
			// An evicted entry that already started a child ends that transaction so it is not
			// left open forever.
			if (value != null && value.childContext != null) {
				try {
					TxTraceBackground.endTx(value.childContext, null, null);
					TraceContextManager.end(value.childContext.txid);
				} catch (Throwable t) {
					Logger.println(CATEGORY, 10, "overflowed evict error: " + t);
				}
			}
		}
	};

	static {
		store.setMax(MAX_ENTRIES);
	}

	/** VirtualThread 생성 시 상태 저장 */
	public static void put(long threadId, VirtualThreadState state) {
		store.put(threadId, state);
	}

	/** 상태 조회 */
	public static VirtualThreadState get(long threadId) {
		return store.get(threadId);
	}

	/** 상태 제거 */
	public static VirtualThreadState remove(long threadId) {
		return store.remove(threadId);
	}
}
