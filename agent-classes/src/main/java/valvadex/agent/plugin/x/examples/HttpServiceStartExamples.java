/*
 * At HTTP service start, passes the transaction's mtid as text under key "mtid" to a static
 * put(String, String) found by reflection. It does this first on the class returned by Ref.w.get()
 * and then on Ref.c. The bingbot check on the from header sits inside both branches, so
 * isStaticContents is set only when Ref.w and Ref.c are non-null and mtid is nonzero.
 */
package valvadex.agent.plugin.x.examples;

import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.agent.api.Ref;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.WrRequest;
import valvadex.agent.plugin.WrResponse;
import valvadex.agent.plugin.x.HttpServiceStart;

public class HttpServiceStartExamples extends HttpServiceStart {

	@Override
	public void process(WrContext $ctx, WrRequest $req, WrResponse $res) {
		// An mtid of 0 skips all the work below, including the from header check.
		long mtid = $ctx.inner().mtid;
		if (Ref.w != null && mtid != 0) {
			try {
				// A failed cast or a missing put method lands in the catch, which only logs; the
				// Ref.c step still runs afterwards.
				Class c = (Class) Ref.w.get();
				Method m = c.getMethod("put", String.class, String.class);
				if (m != null) {
					m.invoke(null, "mtid", Long.toString(mtid));
				}
				println($ctx.service() + " put: " + mtid);
			} catch (Throwable t) {
				Logger.println($ctx.service() + " put: " + mtid + "\n" + t);
			}
			long mtid_bt = $ctx.inner().mtid;

			if (Ref.c != null && mtid_bt != 0) {
				try {
					Class c = Ref.c;
					Method m = c.getMethod("put", String.class, String.class);
					if (m != null) {
						m.invoke(null, "mtid", Long.toString(mtid_bt));
					}
					log("mtid_bt: " + mtid_bt);
				} catch (Throwable t) {
					Logger.println($ctx.service() + " put: " + mtid_bt + "\n" + t);
				}

				// TX 전송 제외
				if($ctx != null && $ctx.inner() != null && $req != null) {
					Object from=$req.getHeader("from");
					if(from!=null) {
						String fromStr = from.toString();
						// e.g. a from value of "bingbot(at)example" marks the transaction with
						// isStaticContents = true.
						if (fromStr.startsWith("bingbot")) {
							$ctx.inner().isStaticContents = true;
						}
					}
				}



			} else {
				log("valvadex.agent.api.Ref.c == null ? " + (Ref.c == null));
				log("mtid == 0 ? " + (mtid_bt == 0));
			}
		}

	}

}
