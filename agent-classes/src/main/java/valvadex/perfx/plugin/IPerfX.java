package valvadex.perfx.plugin;

import valvadex.agent.conf.ConfPerfX;

/**
 * Base for plugin classes named in a jar's PerfX-Classes manifest attribute; subclasses need a
 * public no-arg constructor.
 */
public abstract class IPerfX {
	/***
	 * 플러그인의 실행주기를 리턴합니다. (단위:msec)
	 * (기본값 : ConfPerfX.perfx_plugin_interval)
	 * @return 실행주기 (msec)
	 */
	public int interval() {
		return ConfPerfX.perfx_plugin_interval;
	}

	public abstract void process();

}
