package valvadex.agent.instrumentation.virtualthread;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTraceBackground;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.KeyGen;

/**
 * Advice helper methods for VirtualThread instrumentation.
 *
 * VirtualThread 생성 시 현재 TraceContext(부모 txid/mtid)를 VirtualThreadState에 저장.
 * mount 시 자식 TraceContext를 재연결, unmount 시 detach.
 *
 * Java 22+:   mount/unmount/afterDone 사용
 * Java 19~21: switchToVirtualThread/switchToCarrierThread/afterTerminate 사용
 */
public class VirtualThreadAdvice {

	private static final String CATEGORY = "VThread";

	// unmount 이후 다음 mount 전까지(carrier 상태) propagation을 비활성화로 표시
	// Java 19~21: switchToVirtualThread/switchToCarrierThread로 ON/OFF
	// Java 22+:   mount/unmount로 ON/OFF
	private static final ThreadLocal<Boolean> propagationDisabled = new ThreadLocal<Boolean>();

	// ── 공통: propagation 제어 ───────────────────────────────────────────────

	/**
	 * VT mount 시 → propagation 활성화 후 자식 TraceContext 재연결
	 */
	public static void onSwitchToVirtual() {
		// Propagation is re-enabled before reattaching, so work done during reattach is not
		// treated as carrier-side.
		propagationDisabled.remove();
		reattachContext();
		if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
			Logger.println("VThread", "onSwitchToVirtual: propagation ENABLED"
					+ " thread=" + Thread.currentThread().getId());
		}
	}

	/**
	 * VT unmount 시 호출:
	 *   1. 현재 TraceContext detach
	 *   2. propagation 비활성화 표시
	 */
	public static void onSwitchToCarrier() {
		// Detach happens before the flag is set, so the carrier thread never keeps the virtual
		// thread's context.
		detachContext();
		propagationDisabled.set(Boolean.TRUE);
		if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
			Logger.println("VThread", "onSwitchToCarrier: propagation DISABLED"
					+ " thread=" + Thread.currentThread().getId());
		}
	}

	// ── 공통: propagation 상태 조회 ──────────────────────────────────────────

	/**
	 * 현재 스레드에서 propagation이 비활성화(unmount 이후 ~ 다음 mount 이전) 상태인지 확인
	 */
	public static boolean isPropagationDisabled() {
		return propagationDisabled.get() != null;
	}

	// ── 공통: 컨텍스트 캡처/재연결/정리 ──────────────────────────────────────

	/**
	 * VirtualThread 생성 시 현재 스레드의 TraceContext를 캡처.
	 * VirtualThread 생성자의 super 생성자 호출 직후 호출.
	 */
	public static void captureContext(Thread vthread) {
		if (!ConfInstrumentation.instrumentation_virtualthread_enabled) {
			return;
		}
		try {
			long threadId = vthread.getId();
			TraceContext parentCtx = TraceContextManager.getLocalContext();
			if (parentCtx == null) {
				return;
			}

			// mid가 미할당 상태면 즉시 생성 (이후 child가 parentMtid를 사용)
			if (parentCtx.mtid == 0) {
				parentCtx.mtid = KeyGen.next();
				parentCtx.mtid_build_checked = true;
			}

			VirtualThreadState state = new VirtualThreadState(
					parentCtx.txid, parentCtx.mtid, parentCtx.mdepth, parentCtx.service_name);
			VirtualThreadContextStore.put(threadId, state);

			if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
				Logger.println("VThread", "captureContext: threadId=" + threadId
						+ ", parentTxid=" + parentCtx.txid
						+ ", service=" + parentCtx.service_name);
			}
		} catch (Throwable t) {
			Logger.println("VThread", 10, "captureContext error: " + t);
		}
	}

	/**
	 * mount 시 자식 TraceContext를 시작하거나 기존 자식 context를 재연결.
	 */
	public static void reattachContext() {
		try {
			Thread current = Thread.currentThread();
			long threadId = current.getId();

			VirtualThreadState state = VirtualThreadContextStore.get(threadId);
			if (state == null) {
				return;
			}

			if (state.childContext == null) {
				// 이미 다른 wrapper가 context를 설정한 경우 skip + entry 제거.
				TraceContext existing = TraceContextManager.getLocalContext();
				// When another wrapper already set a context, the entry is dropped so later mounts
				// and afterDone do nothing for this thread.
				if (existing != null) {
					if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
						Logger.println("VThread", "reattachContext: context already set by wrapper, skip."
								+ " threadId=" + threadId + " txid=" + existing.txid);
					}
					VirtualThreadContextStore.remove(threadId);
					return;
				}

				// 부모 context를 기준으로 자식 context 시작.
				TraceContext parentCtx = TraceContextManager.getContext(state.parentTxid);
				// The parent may have ended before the first mount; without it no child is started
				// and the entry is discarded.
				if (parentCtx == null) {
					VirtualThreadContextStore.remove(threadId);
					return;
				}

				TraceContext childCtx = TxTraceBackground.startTxForExecutor(
						parentCtx, "VirtualThread");
				if (childCtx == null) {
					VirtualThreadContextStore.remove(threadId);
					return;
				}
				state.childContext = childCtx;

				// TraceContextManager에 등록
				TraceContextManager.start(childCtx);

				if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
					Logger.println("VThread", "reattachContext start: threadId=" + threadId
							+ ", childTxid=" + childCtx.txid
							+ ", parentTxid=" + state.parentTxid);
				}
			} else {
				// 동일 VT 재마운트: 설정된 context가 없을 때만 기존 child context 재연결.
				TraceContext existing = TraceContextManager.getLocalContext();
				// Reattach only when nothing is set, so a context set by other code is not
				// overwritten.
				if (existing == null) {
					TraceContextManager.attach(state.childContext);
				}
			}
		} catch (Throwable t) {
			Logger.println("VThread", 10, "reattachContext error: " + t);
		}
	}

	/**
	 * VirtualThread 완료 시 자식 TraceContext 종료.
	 * Java 19~21: afterTerminate() → afterDone()
	 * Java 22+:   afterDone()
	 */
	public static void afterDone(Thread vthread) {
		try {
			long threadId = vthread.getId();
			VirtualThreadState state = VirtualThreadContextStore.get(threadId);
			if (state == null) {
				return;
			}

			TraceContext childCtx = state.childContext;
			if (childCtx != null) {
				TxTraceBackground.endTx(childCtx, null, null);
				if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
					Logger.println("VThread", "afterDone: threadId=" + threadId
							+ ", txid=" + childCtx.txid);
				}
			}
			// The entry is removed even when no child was started, so a finished thread leaves
			// nothing behind.
			VirtualThreadContextStore.remove(threadId);
		} catch (Throwable t) {
			Logger.println("VThread", 10, "afterDone error: " + t);
		}
	}

	/**
	 * unmount 시 TraceContextManager에서 현재 context 분리.
	 * state는 유지하여 이후 reattachContext에서 사용 가능하게 함.
	 */
	public static void detachContext() {
		try {
			TraceContextManager.detach();
		} catch (Throwable t) {
			Logger.println("VThread", 10, "detachContext error: " + t);
		}
	}
}
