package valvadex.agent.instrumentation.rmi.trace;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceHttpc;
import valvadex.io.DataInputX;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

/**
 * RMI 트레이스 헬퍼 메서드 모음.
 *
 * UnicastRef 등 JDK 내부 클래스는 Object 타입으로 받아 리플렉션으로만 접근한다.
 */
public class RmiTraceHelper {

	// sun.rmi.server.UnicastRef.ref 필드 (리플렉션 캐시)
	private static volatile Field UNICAST_REF_FIELD = null;
	// sun.rmi.server.LiveRef.ep 필드 (리플렉션 캐시)
	private static volatile Field LIVE_REF_EP_FIELD = null;

	// sun.rmi.transport.tcp.TCPEndpoint.host 필드 (리플렉션 캐시)
	private static volatile Field ENDPOINT_HOST_FIELD = null;
	// sun.rmi.transport.tcp.TCPEndpoint.port 필드 (리플렉션 캐시)
	private static volatile Field ENDPOINT_PORT_FIELD = null;

	// 인터페이스 이름 캐시 (클래스명 -> 간단한 인터페이스명)
	private static final StringKeyLinkedMap<String> INTERFACE_CACHE
			= new StringKeyLinkedMap<String>().setMax(1000);

	/**
	 * RMI 클라이언트 호출용 HTTPC step 시작.
	 *
	 * 동작:
	 *  - 새 HttpcStepX 생성 + step.driver="RMI" + UnicastRef.ref.ep에서 host/port 추출
	 *  - TraceContext에 httpc_host, active_httpc 설정
	 *  - RmiContextPayload를 threadlocal에 set
	 *  - HttpcContext + HookArgs 반환
	 *
	 * httpc가 비활성이거나 이미 진행 중인 httpc가 있으면 null 반환.
	 */
	static HttpcContext createHttpcStep(TraceContext ctx, Method method,
			Object unicastRef,
			ThreadLocal<RmiContextPayload> clientContext) {

		Configure conf = Configure.getInstance();
		// Only one RMI client step may be open per trace; a nested invoke while active_httpc_hash
		// is set returns null, so the caller must tolerate a null context.
		if (!conf.httpc_enabled || ctx.active_httpc_hash != 0) return null;

		TraceHttpc.setRatedMtraceKey(ctx);

		HttpcStepX step = new HttpcStepX();
		step.stepId = TraceContext.getNextCallerStepId();
		step.start_time = ctx.getElapsedTime();
		step.driver = "RMI";  // RMI 프로토콜 구분

		// URL 설정 (예: "Calculator.add")
		String rmiUrl = buildClientUrl(method);
		ctx.httpc_url = rmiUrl;
		step.url = HashUtil.hash(rmiUrl);
		DataTextAgent.HTTPC_URL.add(step.url, rmiUrl);

		// host/port 추출
		extractHostPort(unicastRef, ctx, step);

		// CPU/메모리 프로파일링
		if (ConfTrace.trace_httpc_resource_enabled) {
			if (conf.trace_cpu_step_enabled) {
				// CPU and allocation are stored relative to the trace start and narrowed to int,
				// so very large deltas wrap.
				step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
			}
			if (conf.trace_malloc_step_enabled) {
				step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
			}
		}

		// profile에 push
		ctx.profile.push(step);
		// Setting active_httpc_hash here is what blocks nested steps until finishHttpcStep clears
		// it back to 0.
		ctx.active_httpc_hash = step.url;
		ctx.httpc_stime = step.start_time;

		// 클라이언트 ThreadLocal에 헤더 payload 저장
		RmiContextPayload payload = RmiContextPayload.fromTraceContext(ctx, step.stepId);
		// The payload is left on the thread for the outgoing call to read; finishHttpcStep removes
		// it, so it lives only for one invoke.
		clientContext.set(payload);

		HookArgs hookPoint = new HookArgs(
				"sun/rmi/server/UnicastRef",
				"invoke",
				"(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;",
				unicastRef,
				null
		);
		return new HttpcContext(ctx, step, hookPoint, null);
	}

	static void finishHttpcStep(HttpcContext httpcCtx, Throwable thr,
			ThreadLocal<RmiContextPayload> clientContext) {
		// RmiContextPayload ThreadLocal leak 방지 — 호출 후 즉시 정리
		clientContext.remove();

		// Returns early when createHttpcStep returned null (httpc disabled or already active).
		if (httpcCtx == null || httpcCtx.context == null || httpcCtx.step == null) return;

		TraceContext ctx = httpcCtx.context;
		HttpcStepX step = (HttpcStepX) httpcCtx.step;

		step.elapsed = ctx.getElapsedTime() - step.start_time;

		if (thr != null) {
			TraceHttpc.handleHttpcExceptionError(ctx, step, thr);
		} else if (step.error == 0 && step.elapsed > ConfTrace.trace_error_httpc_time_max) {
			TraceHttpc.handleHttpcSlowError(ctx, step);
		}

		MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
		StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host,
				step.port, step.elapsed, step.error != 0);

		// Resetting these fields reopens the trace for the next RMI or HTTP client step; it must
		// stay paired with the push in createHttpcStep.
		ctx.active_httpc_hash = 0;
		ctx.httpc_url = null;
		ctx.httpc_host = null;
		ctx.httpc_host_hash = 0;
		ctx.httpc_stime = 0;
		ctx.httpc_count++;
		ctx.httpc_time += step.elapsed;
		// Pops the same step pushed in createHttpcStep, so push and pop stay balanced.
		ctx.profile.pop(step);
	}

	/**
	 * UnicastRef → LiveRef → TCPEndpoint chain에서 host/port 추출 (리플렉션).
	 */
	private static void extractHostPort(Object unicastRef, TraceContext ctx, HttpcStepX step) {
		try {
			// 1) UnicastRef.ref 필드 추출
			if (UNICAST_REF_FIELD == null) {
				synchronized (RmiTraceHelper.class) {
					if (UNICAST_REF_FIELD == null) {
						// declared in UnicastRef; a ref made with socket factories is its subclass UnicastRef2
						Field f = Class.forName("sun.rmi.server.UnicastRef").getDeclaredField("ref");
						f.setAccessible(true);
						UNICAST_REF_FIELD = f;
					}
				}
			}
			Object liveRef = UNICAST_REF_FIELD.get(unicastRef);
			// A missing link in the chain leaves host and port unset rather than failing the call.
			if (liveRef == null) return;

			// 2) LiveRef.ep 필드 추출
			if (LIVE_REF_EP_FIELD == null) {
				synchronized (RmiTraceHelper.class) {
					if (LIVE_REF_EP_FIELD == null) {
						Field f = liveRef.getClass().getDeclaredField("ep");
						f.setAccessible(true);
						LIVE_REF_EP_FIELD = f;
					}
				}
			}
			Object endpoint = LIVE_REF_EP_FIELD.get(liveRef);
			if (endpoint == null) return;

			// 3) TCPEndpoint.host 추출
			if (ENDPOINT_HOST_FIELD == null) {
				synchronized (RmiTraceHelper.class) {
					if (ENDPOINT_HOST_FIELD == null) {
						Field f = endpoint.getClass().getDeclaredField("host");
						f.setAccessible(true);
						ENDPOINT_HOST_FIELD = f;
					}
				}
			}
			String host = (String) ENDPOINT_HOST_FIELD.get(endpoint);

			// 4) TCPEndpoint.port 추출
			if (ENDPOINT_PORT_FIELD == null) {
				synchronized (RmiTraceHelper.class) {
					if (ENDPOINT_PORT_FIELD == null) {
						Field f = endpoint.getClass().getDeclaredField("port");
						f.setAccessible(true);
						ENDPOINT_PORT_FIELD = f;
					}
				}
			}
			int port = ENDPOINT_PORT_FIELD.getInt(endpoint);

			ctx.httpc_host = host;
			ctx.httpc_port = port;

			// A null host still records the port but leaves step.host at its prior value.
			if (host != null) {
				step.host = HashUtil.hash(host);
				DataTextAgent.HTTPC_HOST.add(step.host, host);
			}
			step.port = port;
		} catch (Throwable t) {
			Logger.println("RMI", 10, "Failed to extract host:port", t);
		}
	}

	/**
	 * Service URL 생성: "[RMI] InterfaceName.methodName"
	 * 인터페이스 이름은 캐시를 사용한다.
	 */
	static String buildServiceName(Object obj, String methodName) {
		if (obj == null) return "[RMI] Unknown";

		String interfaceName = getInterfaceSimpleName(obj);
		return "[RMI] " + interfaceName + "." + methodName;
	}

	/**
	 * 클래스의 첫 번째 인터페이스 단순명 추출 (캐시 사용).
	 */
	private static String getInterfaceSimpleName(Object obj) {
		Class<?> clazz = obj.getClass();
		String className = clazz.getName();

		// 캐시 확인
		String cached = INTERFACE_CACHE.get(className);
		// Keyed by the implementation class name; the map is capped at 1000 entries.
		if (cached != null) return cached;

		// 첫 번째 인터페이스 추출
		Class<?>[] interfaces = clazz.getInterfaces();
		// Only the first declared interface is used, so a class implementing several remote
		// interfaces is named after whichever is listed first.
		String interfaceName = interfaces.length > 0
				? interfaces[0].getSimpleName()
				: clazz.getSimpleName();

		// 캐시 저장
		INTERFACE_CACHE.put(className, interfaceName);

		return interfaceName;
	}

	/**
	 * 클라이언트 측 URL: "InterfaceName.methodName" (접두사 없음).
	 */
	static String buildClientUrl(Method method) {
		return method.getDeclaringClass().getSimpleName() + "." + method.getName();
	}

	/**
	 * "RMI TCP Connection ...-ip" 형식의 스레드명에서 클라이언트 IP 파싱.
	 */
	static void extractClientIP(String threadName, TraceContext ctx) {
		if (threadName == null || !threadName.startsWith("RMI TCP Connection")) return;

		int dashIndex = threadName.lastIndexOf('-');
		if (dashIndex <= 0 || dashIndex >= threadName.length() - 1) return;

		ctx.remoteAddr = threadName.substring(dashIndex + 1);
		// IPv6 addresses are only flagged, not packed into remoteIp, which holds a four-byte
		// value.
		if (ConfTrace.trace_remote_ip6_enabled && ctx.remoteAddr.indexOf(':') >= 0) {
			ctx.remoteAddrIPv6 = true;
		} else {
			ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(ctx.remoteAddr), 0);
		}
	}

	/**
	 * RMI 헤더 내용을 메시지 step으로 추가.
	 */
	static void traceRmiHeader(TraceContext ctx, RmiContextPayload payload) {
		if (payload == null || payload.keys().isEmpty()) return;

		int hash = HashUtil.hash("RMI-HEADERS");
		DataTextAgent.MESSAGE.add(hash, "RMI-HEADERS");

		MessageStep step = new MessageStep();
		step.hash = hash;

		StringBuilder builder = new StringBuilder();
		for (String key : payload.keys()) {
			builder.append(key).append("=");
			// Ignored keys keep their name but the value is masked as "#"; other values are cut to
			// 1024 characters.
			if (!ConfTrace.trace_rmi_header_ignore_keys.hasKey(key)) {
				builder.append(StringUtil.limiting(payload.get(key), 1024)).append("\n");
			} else {
				builder.append("#\n");
			}
		}

		step.desc = builder.toString();
		ctx.profile.add(step);
	}
}
