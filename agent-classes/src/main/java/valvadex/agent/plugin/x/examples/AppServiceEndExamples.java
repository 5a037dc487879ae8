/*
 * At application service end, prints the service name, then whether the context's error and
 * exception are set along with their values. Nothing is printed when $ctx.inner() is null.
 */
package valvadex.agent.plugin.x.examples;

import valvadex.agent.Logger;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.x.AppServiceEnd;

public class AppServiceEndExamples extends AppServiceEnd {

	@Override
	public void process(WrContext $ctx, Object $rtn) {
		if ($ctx.inner() != null) {
			Logger.println("name=" + $ctx.service());
			Logger.println("$ctx.inner().error == null ? " + ($ctx.inner().error == null));
			if ($ctx.inner().error != null) {
				Logger.println("error.exception: " + $ctx.inner().error.exception);
			}
			Logger.println("$ctx.inner().exception == null ? " + ($ctx.inner().exception == null));
			if ($ctx.inner().exception != null) {
				Logger.println("exception: " + $ctx.inner().exception);
			}
		}
	}

}
