/*
 * Fills a shared TraceContext from request data: the service name and its hash, the remote
 * address, a custom or rate-sampled mtid, and errors handed to StatError. The two mtrace overloads
 * read caller keys out of m or write outgoing keys into m. Both do nothing when
 * ConfMTrace.mtrace_enabled is off. ctx must be assigned first, since only mtrace(HPUT) checks it
 * for null.
 */
package valvadex.v1;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.KeyGen;

public class TraceCtx{
	public long stepId;
	public TraceContext ctx;
	
	public void name(String url) {
		if (url != null) {
			ctx.service_name = url;
			ctx.service_hash = HashUtil.hash(url);			
		}
	}
	public void error(Throwable t) {
		ErrorArg arg = new ErrorArg();
		arg.exception = t;
		arg.message = t.getMessage();
		
		arg.setTraceCtx(ctx);
		StatError.getInstance().addError(arg);
	}
	public void ipaddr(String addr) {
		ctx.remoteIp = IPUtil.toInt(addr);
		ctx.remoteAddr = addr;
		// The IPv6 flag is only set here, never cleared, and only when the config switch is on and
		// the address contains a colon.
		if (ConfTrace.trace_remote_ip6_enabled && addr != null && addr.indexOf(":") >= 0) {
			ctx.remoteAddrIPv6 = true;
		}
	}
	public long setMtid(String mtid) {
		// Null or empty input leaves ctx untouched and yields 0.
		if (mtid != null && mtid.length() > 0){
			ctx.customTrace(mtid);
			return ctx.mtid;
		}
		return 0;
	}
	/**
	 *  activate each target by the given rate per 100
	 * 
	 * @param rate 0~100
	 * @return mtid
	 * 
	 *  <pre><code>
	 *  double rate = 0.95;       // error rate
	 *  int intRate = (int) (rate * 100);   // work only 0~100
	 *  ctx.startMtidByRate(intRate);
	 *  </code></pre>
	 * 
	 */
	public long startMtidByRate(int rate) {
		// The check runs once per context, and later calls return 0. Example with rate 50: id
		// 123456 gives 123456/100 = 1234 and 1234 % 100 = 34, and 34 < 50, so the id becomes the
		// mtid. An id that is not picked leaves ctx.mtid as it was.
		if(ctx.mtid_build_checked == false){
			long id = KeyGen.next();
			if(Math.abs((id/100)%100)< rate){
				ctx.mtid = id;
			}
			ctx.mtid_build_checked = true;
			return ctx.mtid;
		}
		return 0;
	}
	public void mtrace(HGET m){
		if(!ConfMTrace.mtrace_enabled) return;

		String strPOID = m.get(ConfMTrace._trace_mtrace_poid_key);
		if(strPOID != null){
			ctx.setCallerPOID(strPOID);
		}
		
		String strSpecUrl = m.get(ConfMTrace._trace_mtrace_spec_key1);
		if(strSpecUrl != null){
			ctx.setTransferSPEC_URL1(strSpecUrl);
		}
		
		String strMTID = m.get(ConfMTrace._trace_mtrace_caller_key);
		if (strMTID != null) {
			ctx.setTransferMTID_CALLERTX(strMTID);
		}
	}
	public void mtrace(HPUT m){
		if(!ConfMTrace.mtrace_enabled) return;

		// The POID key is written even when ctx is null.
		m.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
		
		if (ctx != null) {
			if (ConfMTrace.stat_mtrace_enabled){
				m.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
			}
			if (ctx.mtid != 0) {
				stepId = TraceContext.getNextCallerStepId();
				m.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
			}
			
		}
		
	}
}
