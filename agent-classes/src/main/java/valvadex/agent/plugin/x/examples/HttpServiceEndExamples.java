/*
 * Post-processes a finished HTTP service in a fixed series of steps that read the request and
 * rewrite the shared transaction context. It drops errors that match a hardcoded URL and
 * exception-class list, takes a user ID from cookies and headers, and clears one specific 409
 * error. It then appends remaining errors, exceptions and 4xx/5xx statuses to a daily file, adds
 * the query string to the service name, raises an event on OutOfMemoryError, renames the service
 * from request parameters and logs session attributes. Each step sees the context as earlier steps
 * left it.
 */
package valvadex.agent.plugin.x.examples;

import java.io.FileWriter;
import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.api.Ref;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.WrRequest;
import valvadex.agent.plugin.WrResponse;
import valvadex.agent.plugin.WrSession;
import valvadex.agent.plugin.x.HttpServiceEnd;
import valvadex.lang.pack.EventPack;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntSet;
import valvadex.util.StringUtil;

public class HttpServiceEndExamples extends HttpServiceEnd {

	/**
	 * Only the first two steps are wrapped in catch blocks; a throw from any later step leaves the
	 * method and skips every step after it.
	 */
	@Override
	public void process(WrContext $ctx, WrRequest $req, WrResponse $res) {
		// 지정된 "URL:예외 클래스" 조합의 에러는 무시한다.
		try {
			System.out.println("----------------------------------");
			System.out.println("[HttpServiceEnd.x]");
			// The parsed rules are cached across calls in Ref.o. The map is keyed by the hashCode
			// of an exception class name, and each value is an IntSet of HashUtil.hash values of
			// URLs.
			IntKeyLinkedMap<IntSet> url_exception_set = (IntKeyLinkedMap<IntSet>) Ref.o;
			// Two comma-separated url:exceptionClass rules; e.g. the second maps the hashCode of
			// "java.util.concurrent.TimeoutException" to a set holding
			// HashUtil.hash("/api/posts/test/timeout").
			String url_exception_set_str = "startProcess:valvadex.notice.HTTPC_ERROR,/api/posts/test/timeout:java.util.concurrent.TimeoutException";
			int length = url_exception_set_str.length();
			if (length == 0) return;
			else {
				// The map is rebuilt when nothing is cached or when Ref.i differs from the current
				// string length. An edit that keeps the same length therefore reuses the old map.
				if (url_exception_set == null || Ref.i != length) {
					Ref.o = url_exception_set = new IntKeyLinkedMap<IntSet>();
					Ref.i = length;
					String[] urlStatList = StringUtil.tokenizer(url_exception_set_str, ",");
					for (int i = 0; i < urlStatList.length; i++) {
						String line = urlStatList[i];
						String[] ss = StringUtil.divKeyValue(line, ":");
						// Entries whose split does not give exactly two parts are skipped.
						if (ss.length == 2) {
							String urlOrHost = ss[0];
							int errorHash = 0;
							String x = StringUtil.trimToEmpty(ss[1]);
							// A blank class name leaves errorHash at 0, and a zero hash or an
							// empty URL drops the rule.
							if (x.length() > 0) {
								errorHash = x.hashCode();
							}
							if (errorHash != 0 && urlOrHost.length() > 0) {
								// Several URLs that share one exception class collect in the same
								// IntSet before it is stored again under that key.
								IntSet a = (IntSet) url_exception_set.get(errorHash);
								if (a == null) {
									a = new IntSet();
								}
								HashUtil.hash(urlOrHost);
								a.put(HashUtil.hash(urlOrHost));
								url_exception_set.put(errorHash, a);
							}
						}
					}
				}
				System.out.println("url_exception_set: " + url_exception_set);

				if ($ctx.inner() != null) {
					System.out.println("$ctx.inner() != null ? " + ($ctx.inner() != null));
					// Error and exception are handled as alternatives: the exception check and the
					// status check below run only when no error is set.
					if ($ctx.inner().error != null) {
						System.out.println("$ctx.inner().error != null ? " + ($ctx.inner().error != null));
						// Only errors with a positive classNameHash are checked. The lookup uses
						// the hashCode of the error exception's class name, and a match on this
						// service's service_hash clears the error and records a profile step.
						if ($ctx.inner().error.classNameHash > 0) {
							IntSet tSet = (IntSet) url_exception_set.get($ctx.inner().error.exception.getClass().getName().hashCode());
							if (tSet != null && tSet.contains($ctx.inner().service_hash)) {
								System.out.println("service: " + $ctx.inner().service_name + " >> ErrorArg = null");
								$ctx.inner().error = null;
								$ctx.profile("ErrorArg = null");
							}
						}
					}
					else {
						if ($ctx.inner().exception != null) {
							System.out.println("$ctx.inner().exception: " + $ctx.inner().exception.getClass().getName());
							IntSet tSet = (IntSet) url_exception_set.get($ctx.inner().exception.getClass().getName().hashCode());
							// A match clears both the exception and the error, so the file logging
							// and OutOfMemoryError steps later in this method no longer see this
							// exception.
							if (tSet != null && tSet.contains($ctx.inner().service_hash)) {
								System.out.println("service: " + $ctx.inner().service_name + " >> $ctx.inner().exception = null");
								$ctx.inner().error = null;
								$ctx.inner().exception = null;
								$ctx.profile("ErrorArg = null");
							}
						}
						if ($ctx.inner().status != 0) {
							// Integer division gives the status class, e.g. 404 / 100 = 4 and 503
							// / 100 = 5. The status value itself is kept, so the status >= 400
							// file log below still fires.
							int ctxStatus = $ctx.inner().status / 100;
							System.out.println("ctxStatus: " + ctxStatus);
							if (ctxStatus == 4 || ctxStatus == 5) { // 4xx, 5xx 에러시
								$ctx.inner().error = null;
							}
						}
					}
				}
			}
			System.out.println("----------------------------------\n\n");

		} catch (Throwable t) {
			Logger.println("HttpServiceEnd.x ", t);
		}

		//userID 추출
		try {
			// Looks for "X-USERID=" at a cookie-name boundary: a hit preceded by any character
			// other than space or ';' is skipped, and the search resumes one past it. E.g. in
			// "MY-X-USERID=a; X-USERID=b" the second hit is used; a hit at index 0 is taken at
			// once.
			String key = "X-USERID";
			String cookie = $req.getHeader("Cookie");
			if (cookie != null) {
				int x = cookie.indexOf(key + "=");
				while (x > 0 && cookie.charAt(x - 1) != ' ' && cookie.charAt(x - 1) != ';')
					x = cookie.indexOf(key + "=", x + 1);
				if (x >= 0) {
					String value = null;
					// The value runs to the next ';' or to the end of the header, so a header of
					// just "X-USERID=b" yields "b".
					int x2 = cookie.indexOf(';', x);
					if (x2 > 0) {
						value = cookie.substring(x + key.length() + 1, x2);
					} else {
						value = cookie.substring(x + key.length() + 1);
					}
					if (value != null) {
						$ctx.login(value);
					}
				}
			}
		} catch (Throwable t) {
		}

		// 에러의 예외 처리.
		errorFilter: if ($ctx.inner().error != null) {
			// Each break leaves the labeled block and keeps the error; only an error that passes
			// all four checks reaches the line that clears it.
			String u = $ctx.service();
			if (u == null) {
				break errorFilter; // no filter.
			}
			if (!u.equals("/myurl.do")) {
				break errorFilter; // for myurl only.
			}
			String c = $ctx.inner().error.className;
			if (c == null || !c.endsWith("HTTPC_ERROR")) {
				break errorFilter; // for http error only.
			}
			String m = $ctx.inner().error.message;
			if (m == null || m.indexOf("status 409") < 0) {
				break errorFilter; // for 409 error only
			}
			$ctx.inner().error = null; // 이 url에 대해 409 에러는 무시한다.
		}


		// user ID를 header에서 읽어들일 때.
		String value = $req.getHeader("x-wtap-mst");
		// Only the text before the first comma is used, e.g. "u1,web" logs in as "u1".
		if (value != null) {
			String[] arrValue = value.split(",");
			$ctx.login(arrValue[0]);
		}

		// Each of the next three blocks appends one line, "yyyy-MM-dd HH:mm:ss url class message"
		// in Asia/Seoul time, to /root/agent/logs/AgentError-yyyyMMdd.log. One request can add up
		// to three lines, and IO failures are only logged.
		if ($ctx.isError()) {
			String eClass = $ctx.inner().error.className;
			String eMsg = $ctx.inner().error.message;
			String eURL = $ctx.service();
			// Errors with a null or empty class name are not written.
			if (eClass != null && !eClass.isEmpty()) {
				ZoneId zI = ZoneId.of("Asia/Seoul");
				ZonedDateTime zDt = ZonedDateTime.now(zI);

				DateTimeFormatter fT = DateTimeFormatter.ofPattern("yyyyMMdd");
				String logDate = zDt.format(fT);
				String logFileName = "/root/agent/logs/AgentError-" + logDate + ".log";

				String logMessage = "";
				DateTimeFormatter fT2 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
				String formatTime = zDt.format(fT2);

				logMessage = formatTime + " " + eURL + " " + eClass + " " + eMsg;

				try {
					// The true flag opens the file in append mode, so earlier lines from the same
					// day are kept.
					FileWriter writer = new FileWriter(logFileName, true);
					writer.write(logMessage + "\n");
					writer.close();
				} catch (IOException e) {
					log("e: " + e);
				}

			}
		}


		// Uses the exception's runtime class name and getMessage; a null message is written as the
		// text "null".
		if ($ctx.inner() != null && $ctx.inner().exception != null) {
			String eClass = $ctx.inner().exception.getClass().getName();
			String eMsg = $ctx.inner().exception.getMessage();
			String eURL = $ctx.service();

			ZoneId zI = ZoneId.of("Asia/Seoul");
			ZonedDateTime zDt = ZonedDateTime.now(zI);

			DateTimeFormatter fT = DateTimeFormatter.ofPattern("yyyyMMdd");
			String logDate = zDt.format(fT);
			String logFileName = "/root/agent/logs/AgentError-" + logDate + ".log";

			String logMessage = "";
			DateTimeFormatter fT2 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			String formatTime = zDt.format(fT2);

			logMessage = formatTime + " " + eURL + " " + eClass + " " + eMsg;

			try {
				FileWriter writer = new FileWriter(logFileName, true);
				writer.write(logMessage + "\n");
				writer.close();
			} catch (IOException e) {
				log("e: " + e);
			}
		}

		if ($ctx.inner() != null && $ctx.inner().status >= 400) {
			// Status lines use a fixed class name, e.g. status 503 writes "...
			// VALVADEX_ERROR.status_error Status 503".
			String eClass = "VALVADEX_ERROR.status_error";
			String eMsg = "Status " + $ctx.inner().status;
			String eURL = $ctx.service();

			ZoneId zI = ZoneId.of("Asia/Seoul");
			ZonedDateTime zDt = ZonedDateTime.now(zI);

			DateTimeFormatter fT = DateTimeFormatter.ofPattern("yyyyMMdd");
			String logDate = zDt.format(fT);
			String logFileName = "/root/agent/logs/AgentError-" + logDate + ".log";

			String logMessage = "";
			DateTimeFormatter fT2 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			String formatTime = zDt.format(fT2);

			logMessage = formatTime + " " + eURL + " " + eClass + " " + eMsg;

			try {
				FileWriter writer = new FileWriter(logFileName, true);
				writer.write(logMessage + "\n");
				writer.close();
			} catch (IOException e) {
				log("e: " + e);
			}
		}

		// URL <- QueryString
		String serviceNameOrg = $ctx.service();
		// A non-empty query string is appended to the service name, e.g. "/list" with "page=2"
		// becomes "/list?page=2".
		String qString = "";
		if ($req.getQueryString() == null || $req.getQueryString().length() == 0) {
		} else {
			qString = "?" + $req.getQueryString();
			$ctx.service(serviceNameOrg + qString);
		}

		// userID 추출
		String key = "lang";
		String delimWord = ";";
		// Splits the cookie header on ';', then uses the first entry whose trimmed name equals
		// "lang" and logs in as "lang=value".
		String cookieValue = $req.getHeader("cookie");
		if (cookieValue != null) {
			List list = new ArrayList();
			while (cookieValue.length() > 0) {
				int pos = cookieValue.indexOf(delimWord);
				if (pos < 0) {
					list.add(cookieValue);
					cookieValue = "";
					continue;
				}
				if (pos > 0) {
					list.add(cookieValue.substring(0, pos));
					cookieValue = cookieValue.substring(pos + delimWord.length());
					continue;
				}
				// pos == 0 means the remaining text starts with the delimiter. Dropping it skips
				// empty entries such as the one between ";;" and keeps the loop moving forward.
				cookieValue = cookieValue.substring(delimWord.length());
			}
			String[] cookieArray = (String[]) list.toArray(new String[list.size()]);
			for (int i = 0; i < cookieArray.length; i++) {
				String kv = cookieArray[i];
				int x = kv.indexOf("=");
				String[] kvArray;
				// An entry without '=' counts as a name with an empty value, e.g. " lang" logs in
				// as "lang=".
				if (x < 0) {
					kvArray = new String[]{kv.trim(), ""};
					if (kvArray[0] != null && kvArray[0].equals(key)) {
						$ctx.login(kvArray[0] + "=" + kvArray[1]);
						break;
					}
				} else {
					String s1 = kv.substring(0, x).trim();
					String s2 = kv.substring(x + 1).trim();
					kvArray = new String[]{s1, s2};
				}
				// e.g. "a=1; lang=ko" yields entries "a=1" and " lang=ko", and the second logs in
				// as "lang=ko".
				if (kvArray[0] != null && kvArray[0].equals(key)) {
					$ctx.login(kvArray[0] + "=" + kvArray[1]);
					break;
				}
			}
		}

		// Uses the exception as the earlier steps left it. A class name containing
		// "OutOfMemoryError" sends an EventPack through DataPackSender that carries the class name
		// and message.
		if ($ctx.inner().exception != null) {
			String cName = $ctx.inner().exception.getClass().getName();
			String eMsg = $ctx.inner().exception.getMessage();
			if (cName != null) {
				if (cName.contains("OutOfMemoryError")) {
					EventPack e = new EventPack();
					e.title = "OutOfMemoryError Event";
					e.level = 20;
					e.status = 1;
					e.attr.put("class", cName);
					e.message = "[ClassName]" + cName + " [ErrorMassage]" + eMsg;

					DataPackSender.send(e);
				}
			}
		}

		// user ip 설정.
		String back = $req.getParameter("conn_usr_ip");
		// The conn_usr_ip request parameter replaces the remote IP only when $ctx.ok() returns
		// true.
		if ($ctx.ok() && back != null) {
			$ctx.remoteIp(back);
		}

		// - 테이블 명명 작업 시작
		String orgName = $ctx.service();
		StringBuilder sb = new StringBuilder();

		String i = $req.getParameter("requestType");
		String j = $req.getParameter("application");
		String k = $req.getParameter("enqname");
		// e.g. requestType=Q, application=App and no enqname gives "Q_[App]_[]". A missing or
		// empty application or enqname leaves "_[]" in its slot.
		if (i != null && !i.isEmpty()) {
			sb.append(i);
			if (j != null && !j.isEmpty()) {
				sb.append("_[").append(j).append("]");
			} else {
				sb.append("_[]");
			}
			if (k != null && !k.isEmpty()) {
				sb.append("_[").append(k).append("]");
			} else {
				sb.append("_[]");
			}
			$ctx.service(sb.toString());
		} else {
			$ctx.service(orgName);
		}

		// - 유저 아이디
		String valvadexId = $req.getHeader("userID");
		// Of the login sources in this method, this header is applied last, after X-USERID,
		// x-wtap-mst and lang.
		if (valvadexId != null) {
			$ctx.login(valvadexId);
		}
		// Transaction Id 추출.
		String apiTranIdKey = "x-api-tran-id";
		String xApiTranId = $req.getHeader(apiTranIdKey);
		// Null or empty header values are not stored as an extra field.
		if (xApiTranId != null && xApiTranId.length() > 0) {
			$ctx.setExtraField(apiTranIdKey, xApiTranId);
		}

		// - 테이블 명명 작업 종료

		WrSession wrSession = $req.getSession();
		if (wrSession != null) {
			// Logs the Enumeration object itself, then walks a second Enumeration to log each
			// String-named attribute with its value.
			log(wrSession.getAttributeNames());
			Enumeration en = wrSession.getAttributeNames();
			while (en.hasMoreElements()) {
				Object e = en.nextElement();
				if(e instanceof String) {
					String s = e.toString();
					log("attribute:" + s + "=" + wrSession.getAttribute(s));
				}
			}
		}
	}
}
