package valvadex.agent.control.profile;

/**
 * Hook states. Only the two READY states are picked up by DynaMethodProfile.apply.
 */
public class DynaMode {
	public static final byte NONE = 0; // 사용하지 않는 상태로 추가됨.
	public static final byte READY_TO_REDEFINE = 1; // method instrumentation이 필요한 적용상태.
	public static final byte READY_TO_RESET = 2; // method insturmentation가 더이상 필요하지 않아 리셋 대기상태.
	public static final byte INSTRUMENTED = 3; // 적용되어 있으나 변동되지 않은 상태.
}
