package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.data.ProfileStepThread;
import valvadex.lang.step.Step;
import valvadex.util.DateUtil;

/**
 * The steps of one transaction profile in the order they were added; each step gets the next index.
 * At most STEP_MAX steps are held: a full chunk is handed to ProfileStepThread (a ProfileStepSplitPack
 * of the transaction's txid, split index 0, 1, ...) and the profile keeps only the steps added since.
 */
public class ProfileCollector {
	public static final int STEP_MAX = 1000;

	private final TraceContext ctx;
	private List<Step> steps = new ArrayList<Step>();
	/** The last chunk sent, kept for getLastSteps. */
	private Step[] sent = new Step[0];
	/**
	 * index keeps counting across chunks, so indexes stay unique over the whole profile;
	 * splitCount is the next split number.
	 */
	private int index, splitCount;

	public ProfileCollector(TraceContext ctx) {
		this.ctx = ctx;
	}

	public synchronized void add(Step step) {
		step.index = index++;
		steps.add(step);
		// E.g. the 1000th add sends indexes 0..999 as split 0, and the list starts empty again.
		if (steps.size() >= STEP_MAX) {
			sent = steps.toArray(new Step[steps.size()]);
			steps.clear();
			// ctx.txid is read at send time, so it must be set before the first chunk fills.
			ProfileStepThread.getInstance().add(DateUtil.currentTime(), ctx.txid, splitCount++, sent);
		}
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

	/** The steps not sent ahead in a split. */
	public synchronized Step[] getSteps() {
		return steps.toArray(new Step[steps.size()]);
	}

	public synchronized boolean hasStep() {
		// Still true after a split even when nothing was added since.
		return steps.size() > 0 || splitCount > 0;
	}

	/** How many chunks of the profile were sent ahead of the transaction's end. */
	public synchronized int getSplitCount() {
		return splitCount;
	}

	/** The last n steps, oldest first (fewer when the profile is shorter), reaching into the last chunk sent. */
	public synchronized Step[] getLastSteps(int n) {
		// E.g. with 1000 sent, 3 held and n = 5: two come from the end of sent, then the 3 held.
		n = Math.max(0, Math.min(n, sent.length + steps.size()));
		Step[] last = new Step[n];
		int fromSent = Math.max(0, n - steps.size());
		System.arraycopy(sent, sent.length - fromSent, last, 0, fromSent);
		for (int i = fromSent; i < n; i++)
			last[i] = steps.get(steps.size() - n + i);
		return last;
	}
}
