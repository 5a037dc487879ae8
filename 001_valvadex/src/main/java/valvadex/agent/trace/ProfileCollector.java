package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.lang.step.Step;

/**
 * The steps of one transaction profile in the order they were added; each step gets the next index.
 */
public class ProfileCollector {
	private List<Step> steps = new ArrayList<Step>();

	public synchronized void add(Step step) {
		step.index = steps.size();
		steps.add(step);
	}

	/** The last n steps, oldest first (fewer when the profile is shorter). */
	public synchronized Step[] getLastSteps(int n) {
		int from = Math.max(0, steps.size() - Math.max(0, n));
		return steps.subList(from, steps.size()).toArray(new Step[0]);
	}
}
