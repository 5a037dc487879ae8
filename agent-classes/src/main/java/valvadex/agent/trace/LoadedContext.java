package valvadex.agent.trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * DataSources the application looked up through JNDI (TraceMain.ctxLookup), held weakly so they
 * can still be unloaded.
 */
public class LoadedContext {
	private static List<WeakReference<DataSource>> list = new ArrayList<WeakReference<DataSource>>();

	public static synchronized void put(DataSource ds) {
		// Runs backwards so remove(i) shifts only entries already visited; a data source already
		// held, by identity, is not added twice.
		for (int i = list.size() - 1; i >= 0; i--) {
			DataSource d = list.get(i).get();
			if (d == null)
				list.remove(i);
			else if (d == ds)
				return;
		}
		list.add(new WeakReference<DataSource>(ds));
	}
}
