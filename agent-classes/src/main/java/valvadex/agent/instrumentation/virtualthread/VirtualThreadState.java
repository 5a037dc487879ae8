package valvadex.agent.instrumentation.virtualthread;

import valvadex.agent.trace.TraceContext;

/**
 * VirtualThread별 부모 컨텍스트 상태.
 * VirtualThread 생성 시 캡처되어 VirtualThreadContextStore에 저장되고,
 * mount/afterDone 시 사용된다.
 */
public class VirtualThreadState {
	/** 부모 Tx의 txid */
	public final long parentTxid;
	/** 부모 Tx의 mtid (미할당이었으면 캡처 시점에 생성된 값) */
	public final long parentMtid;
	/** 생성 시점 부모 Tx의 mdepth */
	public final int parentMdepth;
	/** 부모 Tx의 service_name */
	public final String serviceName;
	/** mount 시 생성된 자식 Tx context (재마운트/afterDone에서 사용) */
	public TraceContext childContext;

	public VirtualThreadState(long parentTxid, long parentMtid, int parentMdepth, String serviceName) {
		this.parentTxid = parentTxid;
		this.parentMtid = parentMtid;
		this.parentMdepth = parentMdepth;
		this.serviceName = serviceName;
	}
}
