/*
 * Holds one error's details on its way from a trace into StatError. Callers fill the public
 * fields, may attach an SQL or HTTP-call hash with appendSql or appendHttpc, and may link the
 * error to a TraceContext with setTraceCtx. StatError then calls build or buildSimple. These
 * methods tidy the message and class name, hash them, register both texts in DataTextAgent.ERROR,
 * and read the resulting hashes back from the fields.
 */
package valvadex.agent.stat;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class ErrorArg {
	public Throwable exception;
	public String className;
	public int classNameHash;

	public String message;
	public int messageHash;

	public int serviceHash;

	/**
	 * appendType and appendHash are always set together by appendSql or appendHttpc, and StatError
	 * copies both into the error snapshot pack.
	 */
	public byte appendType;
	public int appendHash;

	/**
	 * Filled by the StatError add methods with the composite of classNameHash and messageHash, and
	 * returned to the caller as well.
	 */
	public long txErrorCode;
	
	public void appendSql(int sqlHash) {
		this.appendType = 2;
		this.appendHash = sqlHash;
	}

	public void appendHttpc(int httpcHash) {
		this.appendType = 4;
		this.appendHash = httpcHash;
	}

	/**
	 * serviceHash is copied whenever a context is given, but only the first ErrorArg attached to a
	 * context becomes tctx.error and is profiled; later errors leave it alone.
	 */
	public void setTraceCtx(TraceContext tctx) {
		if (tctx != null) {
			this.serviceHash = tctx.service_hash;
			if (tctx.error == null) {
				tctx.error = this;
				tctx.profile(this);
			}
		}
	}

	/**
	 * Only used by build, which appends it to the class name for the two VALVADEX_ERROR instances
	 * it checks.
	 */
	public int status;
	public byte level = 20;
	/**
	 * When positive and trace_sql_errorcode_enabled is on, build adds it to the class name, so
	 * "java.sql.SQLException" becomes "java.sql.SQLException(1017)".
	 */
	public int sqlErrorCode;

	/**
	 * Returns true when the class lives under "valvadex.", which callers use to skip the stack dump.
	 * Needs a non-null exception.
	 */
	boolean build() {
		// The message is trimmed and cut to 200 characters before hashing, so the hash matches the
		// text registered under it.
		if (this.message != null) {
			this.message = StringUtil.trimEmpty(this.message);
			this.message = StringUtil.truncate(this.message, 200);
			this.messageHash = HashUtil.hash(this.message);
			DataTextAgent.ERROR.add(messageHash, this.message);
		}
		if (sqlErrorCode > 0 && ConfTrace.trace_sql_errorcode_enabled) {
			className = new StringBuilder(31).append(this.exception.getClass().getName()).append("(")
					.append(this.sqlErrorCode).append(")").toString();
		} else {
			className = this.exception.getClass().getName();
		}
		// Agent-owned classes keep only their simple name, e.g. "valvadex.a.Foo" becomes "Foo", or
		// "Foo(404)" for the two status-bearing errors.
		boolean isValvadex = className.startsWith("valvadex.");
		if (isValvadex) {
			className = className.substring(className.lastIndexOf(".") + 1);
			if (exception == VALVADEX_ERROR.httpc_error) {
				className += "(" + status + ")";
			}
			if (exception == VALVADEX_ERROR.status_error) {
				className += "(" + status + ")";//상태코드
			}
		}
		this.classNameHash = HashUtil.hash(className);
		DataTextAgent.ERROR.add(classNameHash, className);
		return isValvadex;
	}

	/**
	 * Unlike build, this needs no exception and keeps className as the caller set it; a null
	 * className leaves classNameHash unchanged.
	 */
	void buildSimple() {
		if (this.message != null) {
			this.message = StringUtil.trimEmpty(this.message);
			this.message = StringUtil.truncate(this.message, 200);
			this.messageHash = HashUtil.hash(this.message);
			DataTextAgent.ERROR.add(messageHash, this.message);
		}
		if (this.className != null) {
			this.classNameHash = HashUtil.hash(this.className);
			DataTextAgent.ERROR.add(classNameHash, this.className);
		}
	}
}
