/*
 * Folds each finished transaction's TxRecord into per-key statistics tables (remote IP, IP and
 * URL, status, user agent, login, domain, referer, multi-trace caller and per-service totals). It
 * then decides whether the full step profile is worth sending, and passes the ProfilePack to
 * ZipProfileThread or straight to DataPackSender. Login and caller-spec strings are hashed, and
 * their texts are registered with DataTextAgent so the hashes can be resolved later.
 * sendChildProfile skips the statistics and drop rules; it only applies the send switch, the
 * header-only trimming and the dispatch.
 */
package valvadex.agent.data;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.stat.StatRemoteIPURL;
import valvadex.agent.stat.StatRemoteIp;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.stat.StatTranxDomain;
import valvadex.agent.stat.StatTranxLogin;
import valvadex.agent.stat.StatTranxMtCaller;
import valvadex.agent.stat.StatTranxReferer;
import valvadex.agent.stat.StatTranxStatus;
import valvadex.agent.stat.StatUserAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.pack.TransactionRec;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

public class DataProfileAgent {
	/**
	 * Wall-clock millis of the last rejected profile that was let through; it is static, so one
	 * gate is shared by every service and thread.
	 */
	private static long last_reject = 0;

	/**
	 * Computed once so header detection compares an int instead of rehashing the title on every
	 * call.
	 */
	private static final int HTTP_HEADERS_HASH = HashUtil.hash("HTTP-HEADERS");

	private static StatUserAgent statUserAgent = StatUserAgent.getInstance();
	private static StatRemoteIp statRemoteIp = StatRemoteIp.getInstance();
	private static StatTranx statTranx = StatTranx.getInstance();
	private static StatTranxLogin statTranxLogin = StatTranxLogin.getInstance();
	private static StatTranxDomain statTranxDomain = StatTranxDomain.getInstance();
	private static StatTranxReferer statTranxReferer = StatTranxReferer.getInstance();
	private static StatTranxMtCaller statTranxMtCaller = StatTranxMtCaller.getInstance();
	private static StatRemoteIPURL statRemoteIpURL = StatRemoteIPURL.getInstance();
	private static StatTranxStatus statTranxStatus = StatTranxStatus.getInstance();

	/**
	 * The statistics always come before the drop rules, so a dropped profile is still counted.
	 * When statTranx returns no record for the service, the drop rules are skipped and the profile
	 * goes on to be sent.
	 */
	public static void sendProfile(TraceContext ctx, ProfilePack profile, boolean rejected) {
		TxRecord tx = profile.transaction;
		if (ConfStat.stat_ip_enabled)
			statRemoteIp.incRemoteIp(ctx.remoteIp);

		// Each getService yields a TimeCount bucket keyed by the pair (here IP and service) and a
		// null bucket is skipped; the same errorLevel >= 20 threshold counts an error in every
		// table below.
		if (ConfStat.stat_ipurl_enabled && ctx.remoteIp != 0) {
			TimeCount tc = statRemoteIpURL.getService(ctx.remoteIp, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= 20)
					tc.error++;
				tc.time += tx.elapsed;
			}
		}
		if (ConfStat.stat_status_url_enabled && ctx.status != 0) {
			TimeCount tc = statTranxStatus.getService(ctx.status, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= 20)
					tc.error++;
				tc.time += tx.elapsed;
			}
		}
		if (ConfStat.stat_useragent_enabled)
			statUserAgent.incUserAgent(ctx.userAgent);
		if (ctx.login != null) {
			// The transaction keeps only the login hash; the text goes through the LOGIN dedupe
			// set, so it is queued once per reset period.
			tx.login = HashUtil.hash(ctx.login);
			DataTextAgent.LOGIN.add(tx.login, ctx.login);
			if (ConfStat.stat_login_enabled) {
				TimeCount tc = statTranxLogin.getService(tx.login, ctx.service_hash);
				if (tc != null) {
					tc.count++;
					if (tx.errorLevel >= 20)
						tc.error++;
					tc.time += tx.elapsed;
				}
			}
		}

		if (ConfStat.stat_domain_enabled && ctx.http_host_hash != 0) {
			TimeCount tc = statTranxDomain.getService(ctx.http_host_hash, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= 20)
					tc.error++;
				tc.time += tx.elapsed;
			}
		}
		if (ConfStat.stat_referer_enabled && ctx.referer != 0) {
			TimeCount tc = statTranxReferer.getService(ctx.referer, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= 20)
					tc.error++;
				tc.time += tx.elapsed;
			}
		}

		if (ConfOpenMx.openmx_tx_status_enabled) {
			OpenMxEng.countTxByStatus(tx);
		}

		// mthis_spec is set on every call, while mcaller_spec is only overwritten when the caller
		// spec is a non-empty string.
		tx.mthis_spec = ConfMTrace.mtrace_spec_hash;
		if (ctx.mcaller_spec != null && ctx.mcaller_spec.length() > 0) {
			tx.mcaller_spec = HashUtil.hash(ctx.mcaller_spec);
			DataTextAgent.MTRACE_SPEC.add(tx.mcaller_spec, ctx.mcaller_spec);
		}
		// tx.mcaller_url is copied from the context only inside this branch, so with mtrace stats
		// off or no caller pcode it is not set here.
		if (ConfMTrace.stat_mtrace_enabled && ctx.mcaller_pcode != 0) {
			StatTranxMtCaller.KEY key = new StatTranxMtCaller.KEY();
			key.caller_pcode = ctx.mcaller_pcode;
			key.caller_okind = ctx.mcaller_okind;
			key.caller_spec = tx.mcaller_spec;
			tx.mcaller_url = ctx.mcaller_url_hash;
			key.caller_url = tx.mcaller_url;
			key.url = ctx.service_hash;

			TimeCount tc = statTranxMtCaller.getService(key);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= 20)
					tc.error++;
				tc.time += tx.elapsed;
			}
		}

		// statTransaction Hashed Service
		TransactionRec stat = statTranx.getService(tx.service);
		if (stat != null) {
			stat.count++;
			if (tx.errorLevel >= 20)
				stat.error++;
			stat.time_sum += tx.elapsed;
			if (tx.elapsed > stat.time_max) {
				stat.time_max = tx.elapsed;
			}
			switch (tx.apdex) {
			case 2:
				stat.apdex_satisfied++;
				break;
			case 1:
				stat.apdex_tolerated++;
				break;
			}

			// A time_min of 0 is treated as unset, so the first sample always replaces it. For
			// example, min 0 then elapsed 5 gives min 5, and a later elapsed 3 gives 3.
			if (stat.time_min == 0 || tx.elapsed < stat.time_min) {
				stat.time_min = tx.elapsed;
			}
			// Casting the first factor makes the multiplication long, so large squares such as
			// 50,000 ms squared (2,500,000,000) are not computed in int range.
			stat.time_sqr_sum += (long) tx.elapsed * tx.elapsed;

			stat.sql_count += tx.sqlCount;
			stat.sql_time += tx.sqlTime;
			stat.sql_fetch += tx.sqlFetchCount;
			stat.sql_fetch_time += tx.sqlFetchTime;
			stat.httpc_count += tx.httpcCount;
			stat.httpc_time += tx.httpcTime;
			stat.malloc_sum += tx.malloc;
			stat.cpu_sum += tx.cpuTime;

			// The statistics above are kept, but the profile, blocking detection and sending are
			// all skipped.
			if (ctx.addMeterServiceEnabled == false) {
				stat.drop_profile++;
				return;
			}
			// Rejected profiles get through at most once per 1000 ms in total. For example,
			// rejects at 1000, 1500 and 2001 ms send the first and the last.
			if (rejected) {
				long now = System.currentTimeMillis();
				if (now < last_reject + 1000) {
					return;
				}
				last_reject = now;
			} else {
				/**
				 * 프로파일을 전송하지 않는 조건 최초 수행건을 전송 정상종료, base time 이하, mtrace로 수행한경우 basetime이하 불가능
				 * 백그라운드로 수행하고 에러가 아닌 경우 정상종료, 이하 step이 없고, 작업종료후 확인한다고 명시하지 않으면 미전송
				 */
				boolean dropProfile = false;
				// The first profile of a service always passes this test because profiled is still
				// false. Later fast ones are dropped unless they are multi-traced (mtid != 0) and
				// at least mtrace_basetime long.
				if (stat.profiled && tx.elapsed < ConfTrace.trace_basetime
						&& (ctx.mtid == 0 || (tx.elapsed < ConfMTrace.mtrace_basetime)))
					dropProfile = true;

				// 백그라운드 수행은 에러가 아닌 경우 프로파일을 전송하지 않도록 설정
				if (ConfTrace.trace_service_background_error_only_enabled && ctx.isBackground
						&& tx.errorLevel < 20)
					dropProfile = true;

				if (!ConfTrace.trace_background_empty_profile_enabled && ctx.isBackground
						&& !ctx.profile.hasStep())
					dropProfile = true;

				// With trace_concern_error_enabled, an error transaction (errorLevel >= 20) is
				// sent even when a drop rule matched.
				if (dropProfile
						&& (ConfTrace.trace_concern_error_enabled == false || tx.errorLevel < 20)) {
					stat.drop_profile++;
					return;
				}
			}
			// Marking the service as profiled arms the fast-transaction drop rule for the
			// following calls.
			stat.profiled = true;
			stat.appctx = tx.appctx;
		}

		/** Throttle 적용 로직 **/
		if (ConfThrottle.blocking_detect_enabled && tx.elapsed >= ConfThrottle.blocking_detect_time) {
			// Reached only by profiles that passed the drop rules, and it runs even when trace
			// sending is switched off below.
			BlockingDetect.getInstance().add(ctx.service_hash, ctx.service_name, tx.endTime, tx.elapsed);
		}

		if (ConfTrace.trace_send_enabled == false)
			return;

		Step[] steps = ctx.profile.getSteps();
		// A profile whose only step is the HTTP-HEADERS message is sent with zero steps, unless
		// header-only profiles are enabled.
		if (ConfTrace.trace_header_only_enabled == false && isSingleHttpHeaderProfile(steps)) {
			steps = new Step[0];
		}

		// Any failure while packing or dispatching is logged and swallowed, so the transaction's
		// thread is not disturbed.
		try {
			tx.step_split_count = ctx.profile.getSplitCount();
			tx.active = ctx.profileActive > 0;
			profile.setProfile(steps);

			if (ConfTrace.trace_zip_enabled)
				ZipProfileThread.getInstance().add(profile);
			else
				DataPackSender.send(profile);
		} catch (Throwable t) {
			Logger.println("TxTrace", 10, t.toString());
		}
	}

	/**
	 * True only for exactly one step; null, empty or multi-step arrays return false.
	 */
	private static boolean isSingleHttpHeaderProfile(Step[] steps) {
		if (steps == null || steps.length != 1)
			return false;
		return isHttpHeaderStep(steps[0]);
	}

	/**
	 * MessageStep is matched by its precomputed hash and MessageStepX by its title text; any other
	 * step type is not a header step.
	 */
	private static boolean isHttpHeaderStep(Step step) {
		if (step == null)
			return false;
		if (step instanceof MessageStep) {
			return ((MessageStep) step).hash == HTTP_HEADERS_HASH;
		} else if (step instanceof MessageStepX) {
			return "HTTP-HEADERS".equals(((MessageStepX) step).title);
		}
		return false;
	}

	/**
	 * Same send path as sendProfile, but with no statistics, no drop rules and no rejection
	 * throttle.
	 */
	public static void sendChildProfile(TraceContext ctx, ProfilePack profile, boolean rejected) {

		TxRecord tx = profile.transaction;

		if (ConfTrace.trace_send_enabled == false)
			return;

		Step[] steps = ctx.profile.getSteps();
		if (ConfTrace.trace_header_only_enabled == false && isSingleHttpHeaderProfile(steps)) {
			steps = new Step[0];
		}

		try {

			tx.step_split_count = ctx.profile.getSplitCount();
			tx.active = ctx.profileActive > 0;
			profile.setProfile(steps);

			if (ConfTrace.trace_zip_enabled)
				ZipProfileThread.getInstance().add(profile);
			else
				DataPackSender.send(profile);
		} catch (Throwable t) {
			Logger.println("TxTrace", 10, t.toString());
		}

	}

}
