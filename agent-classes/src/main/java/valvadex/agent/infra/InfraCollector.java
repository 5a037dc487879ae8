package valvadex.agent.infra;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfInfra;
import valvadex.lang.pack.ParamPack;

/**
 * infra blob 을 param 의 infra 키로 주입한다.
 *
 * ConfInfra.infra_blob 은 InfraMetaReader.load() 가 갱신한 값.
 *
 *  - meta=ON  : infra 키로 blob 주입 (blob 이 없으면 빈 문자열)
 *  - meta=OFF : put 자체 건너뜀
 */
public class InfraCollector {

	/**
	 * With meta enabled, the infra key is always put, as an empty string when no blob has been
	 * loaded, so the receiver always finds the key.
	 */
	public static void collect(ParamPack param) {
		if (!ConfInfra.infra_meta_enabled) {
			return;
		}
		String blob = ConfInfra.infra_blob;
		String v = (blob != null) ? blob : "";
		param.put("infra", v);
		if (ConfInfra.debug_infra_meta_enabled) {
			Logger.println("InfraMeta", "collect put: infra=" + v);
		}
	}
}
