package valvadex.agent.trace.sql;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.step.SqlStepX;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.IntKeyLinkedMap;

/**
 * Contains SQL-related helper methods
 */
public class TraceSQLHelper {

    // DB product cache: max 100 entries (dbc hash -> database product name)
    private static IntKeyLinkedMap<String> dbProductCache = new IntKeyLinkedMap<String>().setMax(100);

    /**
     * Check if trace context is detached from the active trace
     *
     * @param ctx TraceContext to check
     * @return true if context is detached from active trace
     */
    public static boolean isContextDetached(TraceContext ctx) {
        // Check if this context is marked as closed or no longer registered
        return ctx.closed || TraceContextManager.getContext(ctx.txid) == null;
    }

    /**
     * Build display name for detached SQL trace
     * Format: [db.operation] originalServiceName followed by the configured detached suffix
     *
     * @param ctx Original parent TraceContext
     * @param dbcHash JDBC connection hash for looking up URL
     * @param sql SQL statement being executed
     * @return Formatted service name
     */
    static String buildDetachedSqlServiceName(TraceContext ctx, int dbcHash,
            String sql) {
        StringBuilder sb = new StringBuilder(64);
        sb.append("[");
        sb.append(extractDatabaseProduct(dbcHash));
        sb.append(".");
        // Convert SELECT to select, INSERT to insert, etc.
        sb.append(extractSqlOperation(sql).toLowerCase());
        sb.append("]");

        // Append the original parent service_name (if any)
        if (ctx.service_name != null && ctx.service_name.length() > 0) {
            sb.append(" ").append(ctx.service_name);
        }

        // Configured detached suffix
        if (ConfTrace.trace_sql_detached_suffix != null
                && ConfTrace.trace_sql_detached_suffix.length() > 0) {
            // The suffix is appended with no separator, so any leading space must be part of the
            // configured value.
            sb.append(ConfTrace.trace_sql_detached_suffix);
        }

        return sb.toString();
    }

    /**
     * Extract database product name from JDBC connection hash
     * e.g.,: mysql, postgresql, oracle, sqlserver, db2, h2, derby
     * Uses a cache to avoid repeated string parsing
     *
     * @param dbcHash JDBC connection URL hash
     * @return database product name
     */
    static String extractDatabaseProduct(int dbcHash) {
        // Zero means there is no connection hash, so the generic name is used.
        if (dbcHash == 0) {
            return "db";
        }

        // Check cache first
        String cached = dbProductCache.get(dbcHash);
        if (cached != null) {
            return cached;
        }

        // Parse JDBC URL
        String url = DataTextAgent.DbcUrlMap.get(dbcHash);
        // Fewer than 6 characters cannot hold "jdbc:" plus at least one vendor character.
        if (url == null || url.length() < 6) {
            return "db";
        }

        String result;
        // Check if URL starts with jdbc: prefix
        if (!url.startsWith("jdbc:")) {
            return "db";
        }

        // Extract product name from URL: jdbc:product://... or jdbc:product:...
        int start = 5;
        int end = url.indexOf(':', start);
        if (end == -1) {
            // With no second colon, at most 20 characters are taken. For example, jdbc:foo gives
            // foo.
            end = Math.min(url.length(), start + 20);
        }

        // A URL such as "jdbc::x" leaves an empty vendor.
        if (end <= start) {
            return "db";
        }

        String vendor = url.substring(start, end);

        // Map common JDBC URL prefixes to standard product names
        if (vendor.startsWith("mysql")) {
            result = "mysql";
        } else if (vendor.startsWith("mariadb")) {
            result = "mariadb";
        } else if (vendor.startsWith("postgres")) {
            result = "postgresql";
        } else if (vendor.startsWith("oracle")) {
            result = "oracle";
        } else if (vendor.startsWith("sqlserver") || vendor.startsWith("microsoft")) {
            result = "sqlserver";
        } else if (vendor.startsWith("db2")) {
            result = "db2";
        } else if (vendor.startsWith("h2")) {
            result = "h2";
        } else if (vendor.startsWith("hsql")) {
            result = "hsqldb";
        } else if (vendor.startsWith("derby")) {
            result = "derby";
        } else if (vendor.startsWith("sqlite")) {
            result = "sqlite";
        } else if (vendor.startsWith("mongo")) {
            result = "mongodb";
        } else if (vendor.startsWith("redis")) {
            result = "redis";
        } else if (vendor.startsWith("tibero")) {
            result = "tibero";
        } else if (vendor.startsWith("altibase")) {
            result = "altibase";
        } else if (vendor.startsWith("cubrid")) {
            result = "cubrid";
        } else if (vendor.startsWith("clickhouse") || vendor.startsWith("ch")) {
            // ClickHouse JDBC drivers: "clickhouse://..." or "ch://..." (shortcut)
            result = "clickhouse";
        } else {
            // Unknown vendor - use extracted name if reasonable length
            if (vendor.length() <= 15) {
                // An unknown vendor of at most 15 characters is reported as is. A longer one
                // becomes db.
                result = vendor;
            } else {
                result = "db";
            }
        }

        // Cache the result
        dbProductCache.put(dbcHash, result);
        return result;
    }

    /**
     * Extract SQL operation type from SQL statement
     * Returns: SELECT, INSERT, UPDATE, DELETE, MERGE, TRUNCATE, CALL, EXEC, REPLACE, QUERY
     *
     * @param sql SQL statement
     * @return operation type
     */
    static String extractSqlOperation(String sql) {
        if (sql == null) {
            return "QUERY";
        }
        int len = sql.length();
        // Anything shorter than 6 characters is QUERY, even "CALL x" without its argument, such as
        // "CALL".
        if (len < 6) {
            return "QUERY";
        }

        // Skip leading whitespace
        int i = 0;
        while (i < len && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        if (i >= len) {
            return "QUERY";
        }

        // Keywords are only matched within the first 10 characters after the whitespace
        int limit = Math.min(i + 10, len);

        // Match first character and verify rest of keyword
        char c0 = Character.toUpperCase(sql.charAt(i));
        String result = null;

        // The first letter picks a single candidate keyword. Statements such as "WITH ..." or
        // "SHOW ..." fall through to QUERY.
        switch (c0) {
            case 'S':
                if (matchKeyword(sql, i, limit, "SELECT")) {
                    result = "SELECT";
                }
                break;
            case 'I':
                if (matchKeyword(sql, i, limit, "INSERT")) {
                    result = "INSERT";
                }
                break;
            case 'U':
                if (matchKeyword(sql, i, limit, "UPDATE")) {
                    result = "UPDATE";
                }
                break;
            case 'D':
                if (matchKeyword(sql, i, limit, "DELETE")) {
                    result = "DELETE";
                }
                break;
            case 'M':
                if (matchKeyword(sql, i, limit, "MERGE")) {
                    result = "MERGE";
                }
                break;
            case 'T':
                if (matchKeyword(sql, i, limit, "TRUNCATE")) {
                    result = "TRUNCATE";
                }
                break;
            case 'C':
                if (matchKeyword(sql, i, limit, "CALL")) {
                    result = "CALL";
                }
                break;
            case 'E':
                if (matchKeyword(sql, i, limit, "EXEC")) {
                    result = "EXEC";
                }
                break;
            case 'R':
                if (matchKeyword(sql, i, limit, "REPLACE")) {
                    result = "REPLACE";
                }
                break;
            default:
                break;
        }

        if (result == null) {
            result = "QUERY";
        }
        return result;
    }

    /**
     * Match keyword at given position in SQL (case-insensitive)
     * Keyword must be followed by whitespace or end of string
     *
     * @param sql SQL string
     * @param start start position
     * @param limit end limit
     * @param keyword keyword to match (uppercase)
     * @return true if keyword matched
     */
    static boolean matchKeyword(String sql, int start, int limit, String keyword) {
        int kLen = keyword.length();
        // The keyword must fit both within the window and within the string.
        if (start + kLen > limit || start + kLen > sql.length()) {
            return false;
        }

        // Check each character
        for (int i = 0; i < kLen; i++) {
            char c = Character.toUpperCase(sql.charAt(start + i));
            if (c != keyword.charAt(i)) {
                return false;
            }
        }

        // Check that keyword is followed by whitespace or end of string
        if (start + kLen < sql.length()) {
            char next = sql.charAt(start + kLen);
            if (!Character.isWhitespace(next)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Add sql step to context and end trace
     *
     * @param ctx TraceContext
     * @param step SQL step (must be pre-configured)
     * @param thr exception (null if no error)
     */
    static void addSqlStepAndEnd(TraceContext ctx, SqlStepX step, Throwable thr) {
        try {
            step.start_time = 0;
            addSqlStep(ctx, step, thr);
            TxTrace.endSqlTx(ctx, thr);
        } catch (Throwable e) {
            Logger.println("TR-SQL-END", 30, "Failed to add SQL step and end trace", e);
        }
    }

    /** Records the step's error (or slow-SQL error), adds it to the profile, counters and SQL statistics. */
    static void addSqlStep(TraceContext ctx, SqlStepX step, Throwable thr) {
            // When exception tracing is off, a failed statement still goes through the slow-SQL
            // check below.
            if (thr != null && ConfTrace.trace_sql_exception_enabled) {
                int sqlErrorCode = TraceSQL.isql.getErrorCode(thr);
                // Error code 0 is never suppressed by ignore_sql_error_code_set. It can still be
                // skipped by the caller-based check.
                if (sqlErrorCode == 0
                        || !ConfTrace.ignore_sql_error_code_set.contains(sqlErrorCode)) {
                    if (!isIgnorableSqlCaller(thr, sqlErrorCode)) {
                        ErrorArg arg = new ErrorArg();
                        arg.exception = thr;
                        arg.message = thr.getMessage();
                        arg.setTraceCtx(ctx);
                        arg.sqlErrorCode = sqlErrorCode;
                        arg.appendSql(step.hash);
                        step.error = StatError.getInstance().addError(arg);
                        ExceptionAlert.getInstance().jdbc(ctx, ctx.sqlText, arg);
                        // Transaction-level SQL exception tracking
                        ctx.handleSqlErrorStack(thr);
                    }
                }
            } else if (step.elapsed > ConfTrace.trace_error_sql_time_max) {
                ErrorArg arg = new ErrorArg();
                // Use centralized VALVADEX error
                arg.exception = VALVADEX_ERROR.slow_sql;
                arg.message = VALVADEX_ERROR.slow_sql.getMessage();
                arg.setTraceCtx(ctx);
                arg.appendSql(step.hash);
                step.error = StatError.getInstance().addError(arg);
                ExceptionAlert.getInstance().jdbc(ctx, ctx.sqlText, arg);
            }

            // The profile and counters are updated for every step, whether or not an error was
            // recorded.
            ctx.profile.add(step);
            ctx.executed_dbc = step.dbc;
            ctx.executed_sqlhash = step.hash;
            ctx.sql_count++;
            ctx.sql_time += step.elapsed;
            MeterSQL.getInstance().add(step.dbc, step.elapsed, step.error != 0);
            StatSql.getInstance().addSqlTime(ctx.service_hash, ctx.txid, step.dbc, step.hash, step.elapsed,
                    step.error != 0);
    }

    private static final int IGNORE_SQL_CALLER_STACK_DEPTH = 15;

    /**
     * True if the error code is configured as ignorable by caller and one of the
     * top stack frames belongs to a class with a configured ignore prefix.
     */
    static boolean isIgnorableSqlCaller(Throwable thr, int errorCode) {
        if (thr == null) {
            return false;
        }
        if (!ConfTrace.ignore_sql_caller_error_code_set.contains(errorCode)) {
            return false;
        }

        String[] prefixes = ConfTrace.ignore_sql_caller_class_prefixes;
        if (prefixes == null || prefixes.length == 0) {
            return false;
        }

        StackTraceElement[] stack = thr.getStackTrace();
        if (stack == null || stack.length == 0) {
            return false;
        }

        int depth = IGNORE_SQL_CALLER_STACK_DEPTH;
        if (depth > stack.length) {
            depth = stack.length;
        }

        // Only the first 15 frames are checked, so a matching class deeper in the stack does not
        // suppress the error.
        for (int i = 0; i < depth; i++) {
            String cls = stack[i].getClassName();
            if (cls == null) {
                continue;
            }

            for (int j = 0; j < prefixes.length; j++) {
                String p = prefixes[j];
                // Null or empty prefixes are skipped, since an empty prefix would match every
                // class.
                if (p == null || p.length() == 0) {
                    continue;
                }
                if (cls.startsWith(p)) {
                    if (ConfTrace.debug_sql_ignore_caller) {
                        Logger.println("TR-SQL-IGN", 30,
                                "skip SQL exception by caller " + cls +
                                " errorCode=" + errorCode + " : " + thr.getClass().getName() + ": " + thr.getMessage());
                    }
                    return true;
                }
            }
        }

        return false;
    }
}
