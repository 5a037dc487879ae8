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

	/**
	 * Adds a step that runs until pop(step), e.g. a method: it takes its index (start order) now and
	 * its elapsed time is filled in by the caller before pop. Steps carry no parent link, so pop has
	 * nothing more to do.
	 */
	public void push(Step step) {
		add(step);
	}

	public void pop(Step step) {
	}

	/** Appends a step that is no part of the nesting of open steps (an active-stack sample). */
	public void addTail(Step step) {
		add(step);
	}

	public synchronized Step[] getSteps() {
		return steps.toArray(new Step[steps.size()]);
	}

	public synchronized boolean hasStep() {
		return steps.size() > 0;
	}

	/** How many parts of the profile were sent ahead of the transaction's end; this collector keeps all steps, so 0. */
	public int getSplitCount() {
		return 0;
	}

	/** The last n steps, oldest first (fewer when the profile is shorter). */
	public synchronized Step[] getLastSteps(int n) {
		int from = Math.max(0, steps.size() - Math.max(0, n));
		return steps.subList(from, steps.size()).toArray(new Step[0]);
	}
}
