package valvadex.notice;

/**
 * The shared agent-owned errors, compared by identity. Each has its own class so that its simple class name
 * (e.g. HTTPC_ERROR) is the error name sent to the collector.
 */
public class VALVADEX_ERROR {
	/**
	 * Shared single instances: each stack trace is filled once, when this class loads, not where
	 * the error is reported.
	 */
	public static final Error connection_not_close = new CONNECTION_NOT_CLOSE("connection not closed");
	public static final Error stmt_not_close = new STMT_NOT_CLOSE("statement not closed");
	public static final Error custom_leak = new CUSTOM_LEAK("resource leak");
	public static final Error httpc_error = new HTTPC_ERROR("http call error");
	public static final Error slow_httpc = new SLOW_HTTPC("slow http call");
	public static final Error slow_sql = new SLOW_SQL("slow sql");
	public static final Error status_error = new STATUS_ERROR("http status error");
	public static final Error too_many_records = new TOO_MANY_RECORDS("too many records fetched");
}

/**
 * Package-private; outside code reaches these only through the fields above, which are typed as
 * plain Error.
 */
class STMT_NOT_CLOSE extends Error {
	STMT_NOT_CLOSE(String message) {
		super(message);
	}
}

class CUSTOM_LEAK extends Error {
	CUSTOM_LEAK(String message) {
		super(message);
	}
}

class HTTPC_ERROR extends Error {
	HTTPC_ERROR(String message) {
		super(message);
	}
}

class SLOW_HTTPC extends Error {
	SLOW_HTTPC(String message) {
		super(message);
	}
}

class SLOW_SQL extends Error {
	SLOW_SQL(String message) {
		super(message);
	}
}

class STATUS_ERROR extends Error {
	STATUS_ERROR(String message) {
		super(message);
	}
}

class TOO_MANY_RECORDS extends Error {
	TOO_MANY_RECORDS(String message) {
		super(message);
	}
}
