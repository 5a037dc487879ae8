/*
 * Chooses the JDBC tracing implementation for the running Java version. Before Java 9 the in-agent
 * SqlTrace is shared by every caller. From Java 9 on, valvadex.xtra.sql.SqlTrace is loaded from
 * the embedded "valvadex.tracer.sql" jar through a loader over the caller's parent, falling back
 * to a pass-through placeholder when that fails.
 */
package valvadex.agent.proxy;

import valvadex.agent.Logger;
import valvadex.agent.jdbc.JdbcUrls;
import valvadex.agent.jdbc.SqlTrace;
import valvadex.agent.trace.sql.ISqlTrace;
import valvadex.agent.trace.sql.SID;
import valvadex.lang.value.TextValue;
import valvadex.util.SystemUtil;

public class SqlTraceFactory {
    private static final String SQL_TRACE = "valvadex.xtra.sql.SqlTrace";

    /**
     * A single instance shared by every pre-Java-9 caller, whatever parent loader they pass.
     */
    public static final ISqlTrace java8 = new SqlTrace();

    /**
     * Leaves connections and result sets unwrapped and gives every URL the dummy hash of
     * "unknown", so SQL still runs but without per-database detail.
     */
    public static final ISqlTrace java9dummy = new ISqlTrace() {

        @Override
        public Object wrapConnection(Object conn, int dbc, int service) {
            return conn;
        }

        @Override
        public Object wrapResultSet(Object rs, int sqlhash, int dbc) {
            return rs;
        }

        @Override
        public int getUrlHashFromStatement(Object statement, TextValue tv) {
            return JdbcUrls.getURLHashDummy("unknown");
        }

        @Override
        public int getUrlHashFromStatement(Object stmt) {
            return JdbcUrls.getURLHashDummy("unknown");
        }

        @Override
        public int getURLHashFromConnection(String url, Object conn) {
            return JdbcUrls.getURLHashDummy("unknown");
        }

        @Override
        public int getHashKey(Object obj) {
            // Identity hash keeps keys distinct per object without calling the driver's own
            // hashCode.
            return System.identityHashCode(obj);
        }

        @Override
        public SID getConnectionSid(Object conn) {
            return null;
        }

        @Override
        public String getDBType(Object conn) {
            return "";
        }

        @Override
        public int getErrorCode(Throwable e) {
            return 0;
        }
    };

    public static ISqlTrace create(ClassLoader parent) {
        if (SystemUtil.IS_JAVA_OVER9() == false) {
            return java8;
        }
        try {
            // Null when the embedded jar cannot be read, since createLoader caches nothing in that
            // case.
            ClassLoader loader = LoaderManager.getSqlTraceLoader(parent);
            if (loader == null)
                return java9dummy;

            // The class is resolved through a loader whose parent is the caller's loader, so it
            // can see the JDBC types visible to that loader.
            Class<?> c = Class.forName(SQL_TRACE, true, loader);
            return (ISqlTrace) c.newInstance();
        } catch (Throwable e) {
            Logger.println("A401", 10, "fail to create", e);
        }

        return java9dummy;
    }

}
