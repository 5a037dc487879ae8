/*
 * At application service start, issues a new mtid from KeyGen.next() and stores it on the context.
 * When Ref.c is set, it passes the id as decimal text under key "mtid" to a static put(String,
 * String) found on Ref.c by reflection. Otherwise it logs which of the two conditions failed.
 */
package valvadex.agent.plugin.x.examples;

import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.agent.api.Ref;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.x.AppServiceStart;
import valvadex.agent.trace.HookArgs;
import valvadex.util.KeyGen;

public class AppServiceStartExamples extends AppServiceStart {

	@Override
	public void process(WrContext $ctx, HookArgs $point) {
		// The mtid is overwritten unconditionally, so any earlier value on the context is replaced
		// before the checks below.
		$ctx.inner().mtid = KeyGen.next();
		long mtid_bt = $ctx.inner().mtid;
		if (Ref.c != null && mtid_bt != 0) {
			try {
				Logger.info("PLUGIN : ", "mtid issued");
				Class c = Ref.c;
				// invoke with a null receiver needs put to be static; a missing method or any
				// other failure is caught and logged with the service name.
				Method m = c.getMethod("put", String.class, String.class);
				if (m != null) {
					m.invoke(null, "mtid", Long.toString(mtid_bt));
				}
				log("mtid_bt: " + mtid_bt);
			} catch (Throwable t) {
				log($ctx.service() + " put: " + mtid_bt + "\n" + t);
			}
		} else {
			log("valvadex.agent.api.Ref.c == null ? " + (Ref.c == null));
			log("mtid_bt == 0 ? " + (mtid_bt == 0));

		}
	}

}
