package valvadex.agent.trace.body;

import valvadex.agent.conf.ConfTrace;

/**
 * Content-Type과 trace_http_body_content_types 설정 비교.
 * "application/*" 와일드카드 지원. Content-Type 파라미터(; charset 등) 무시. 대소문자 무시.
 */
public class ContentTypeChecker {

	/**
	 * Returns false for an empty Content-Type or an empty allow list, so body capture is opt-in.
	 */
	public static boolean checkAllowed(String contentType) {
		if (contentType == null || contentType.length() == 0) {
			return false;
		}

		// ; 이전 부분만 취출 (charset=utf-8 등 파라미터 제거)
		String ct = contentType;
		int semicolon = ct.indexOf(';');
		// A leading ';' (index 0) is not stripped; only parameters after a type are removed.
		if (semicolon > 0) {
			ct = ct.substring(0, semicolon);
		}
		ct = ct.trim().toLowerCase();

		String[] allowed = ConfTrace.trace_http_body_content_types;
		if (allowed == null || allowed.length == 0) {
			return false;
		}

		for (int i = 0; i < allowed.length; i++) {
			String pattern = allowed[i].trim().toLowerCase();
			if (pattern.endsWith("/*")) {
				// 와일드카드: "application/*" → "application/" 으로 시작하는지
				String prefix = pattern.substring(0, pattern.length() - 1);
				if (ct.startsWith(prefix)) {
					return true;
				}
			} else {
				if (ct.equals(pattern)) {
					return true;
				}
			}
		}
		return false;
	}
}
