/*
 * Gives plugin code a view of one TraceContext that reads and writes its service, remote address,
 * login, HTTP request data, status, exception and extra fields, and appends MessageStep entries to
 * its profile. Most methods first check for a null context and then return null, 0 or false, or do
 * nothing; isIgnored instead reports true. Each profile step is stamped with the context's elapsed
 * time at the call, and its name is hashed and registered with DataTextAgent.MESSAGE under that
 * hash.
 */
package valvadex.agent.plugin;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.SysJMX;

public class WrContext {
	private TraceContext ctx;

	public WrContext(TraceContext ctx) {
		this.ctx = ctx;
	}

	public String service() {
		if (ctx == null)
			return null;
		return this.ctx.service_name;
	}

	/**
	 * The hash is recomputed with the name so service_hash and service_name stay in step; a null
	 * name leaves both unchanged.
	 */
	public void service(String newName) {
		if (newName == null)
			return;
		this.ctx.service_hash = HashUtil.hash(newName);
		this.ctx.service_name = newName;
	}

	public int serviceHash() {
		if (ctx == null)
			return 0;
		return this.ctx.service_hash;
	}

	public void remoteIp(String newName) {
		if (ctx == null)
			return;
		// The address text is stored as an int through IPUtil and turned back into text by
		// remoteIp().
		this.ctx.remoteIp = IPUtil.toInt(newName);
	}

	public String remoteIp() {
		if (ctx == null)
			return null;
		return IPUtil.toString(this.ctx.remoteIp);
	}

	public boolean isError() {
		if (ctx == null)
			return false;
		return this.ctx.error != null;
	}

	public void login(String id) {
		if (ctx == null)
			return;
		ctx.login = id;
	}

	public String login() {
		if (ctx == null)
			return null;
		return ctx.login;
	}

	public String httpURL() {
		if (ctx == null)
			return null;
		return ctx.http_url.toString();
	}

	public String httpMethod() {
		if (ctx == null)
			return null;
		return ctx.http_method;
	}

	public String httpQuery() {
		if (ctx == null)
			return null;
		return ctx.http_query;
	}

	public String httpContentType() {
		if (ctx == null)
			return null;
		return ctx.http_content_type;
	}
	
	public String userAgent() {
		if (ctx == null)
			return null;
		return ctx.userAgentString;
	}

	public int status() {
		if (ctx == null)
			return 0;
		return ctx.status;
	}

	public TraceContext inner() {
		return ctx;
	}

	/**
	 * The profile methods, isMultipartContent and isFormEncoded read the context directly, so they
	 * need this to be true.
	 */
	public boolean ok() {
		return ctx != null;
	}

	public void profile(String msg) {
		// Records the message under the fixed step name "custom".
		profile("custom", msg);
	}

	/**
	 * Hashes the name, adds the hash and name pair to DataTextAgent.MESSAGE, then appends the
	 * step; start_time is the trace's elapsed time at this call.
	 */
	public void profile(String name, String msg) {
		MessageStep p = new MessageStep();
		p.start_time = ctx.getElapsedTime();
		p.hash = HashUtil.hash(name);
		DataTextAgent.MESSAGE.add(p.hash, name);
		p.desc = msg;
		this.ctx.profile.add(p);
	}

	/**
	 * Same as profile(name, msg) but also sets the step's time to the given elapsed value.
	 */
	public void profile(String name, String msg, int elapsed) {
		MessageStep p = new MessageStep();
		p.start_time = ctx.getElapsedTime();
		p.hash = HashUtil.hash(name);
		DataTextAgent.MESSAGE.add(p.hash, name);
		p.desc = msg;
		p.time = elapsed;
		this.ctx.profile.add(p);
	}
	
	/**
	 * Like the three-argument form, and also stores value on the step.
	 */
	public void profile(String name, String msg, int elapsed, int value) {
		MessageStep p = new MessageStep();
		p.start_time = ctx.getElapsedTime();
		p.hash = HashUtil.hash(name);
		DataTextAgent.MESSAGE.add(p.hash, name);
		p.desc = msg;
		p.time = elapsed;
		p.value = value;
		this.ctx.profile.add(p);
	}

	// records the CPU time and allocated bytes used by the current thread since the trace started
	public void profx(String caption) {
		if (ctx == null)
			return;
		// Both figures are differences from the counters captured at trace start, e.g. a current
		// CPU reading of 120 with start_cpu 20 gives 100.
		int cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
		long mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);

		MessageStep p = new MessageStep();
		p.start_time = ctx.getElapsedTime();
		p.hash = HashUtil.hash(caption);
		// Yields text such as "cpu: 100 mem: 2048" as the step description.
		p.desc = "cpu: " + cpu + " mem: " + mem;
		DataTextAgent.MESSAGE.add(p.hash, caption);
		ctx.profile.add(p);
	}

	public void setAttribute(String k, String v) {
		if (ctx == null)
			return;
		ctx.setExtraField(k, new TextValue(v));
	}

	public String getAttribute(String k) {
		// Reads the fields map directly; null when the context or its fields are absent.
		if (ctx != null && ctx.fields != null) {
			return ctx.fields.getText(k);
		}
		return null;
	}

	public void ignore() {
		if (this.ctx != null)
			this.ctx.isStaticContents = true;
	}

	public boolean isIgnored() {
		if (this.ctx != null)
			return this.ctx.isStaticContents;
		// With no context the trace counts as ignored.
		return true;
	}
	public void clearException() {
		if (this.ctx != null)
			this.ctx.exception=null;
	}

	/**
	 * A null or empty word matches any recorded exception; otherwise the word must appear in the
	 * exception's class name, e.g. "SQL" matches java.sql.SQLException. With no exception the
	 * result is false.
	 */
	public boolean isException(String word) {
		if (ctx != null && ctx.exception != null) {
			if (word == null || word.length() == 0)
				return true;
			return ctx.exception.getClass().getName().indexOf(word) >= 0;
		}
		return false;
	}

	public long mtid() {
		if (ctx != null) {
			return ctx.mtid;
		}
		return 0;
	}
	
	public boolean hasContentType(){
		return ctx != null && ctx.http_content_type != null;
	}
	public boolean isMultipartContent(){
		// Matches any content type containing "multipart", e.g. "multipart/form-data; boundary=x".
		return ctx.http_content_type.indexOf("multipart")>=0;
	}
	public boolean isFormEncoded(){
		// Needs an exact match, so "application/x-www-form-urlencoded; charset=UTF-8" returns
		// false.
		return "application/x-www-form-urlencoded".equals(ctx.http_content_type);
	}
	
	/**
	 * The String form stores a TextValue like setAttribute; the long form stores a DecimalValue.
	 */
	public void setExtraField(String k,String v) {
		if (ctx != null) {
			ctx.setExtraField(k,new TextValue(v));
		} 
	}
	public void setExtraField(String k,long v) {
		if (ctx != null) {
			ctx.setExtraField(k,new DecimalValue(v));
		} 
	}
	
	/**
	 * Returns the value's toString form, so numeric fields come back as text.
	 */
	public String getExtraField(String k) {
		if (ctx != null) {
			Value v=ctx.getExtraField(k);
			if(v!=null)
				return v.toString();
		} 
		return null;
	}
}
