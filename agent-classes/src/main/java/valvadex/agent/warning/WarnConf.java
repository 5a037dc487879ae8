/*
 * Holds one exception group's warning settings together with the state that ExceptionWarning
 * updates as it counts. That state is the activation flag, the last warning time and the recent
 * occurrence times. Shared by reference between the map entries of a multi-name group, except for
 * the occurrence set.
 */
package valvadex.agent.warning;

import valvadex.util.DateUtil;
import valvadex.util.IntSet;
import valvadex.util.LongLinkedSet;
import valvadex.util.StringLinkedSet;

public class WarnConf {
	public String id;

	public boolean activated = true;
	public IntSet silent_hour = new IntSet();
	public StringLinkedSet silent_day = new StringLinkedSet();
	public long silent_interval = 5 * 60 * 1000;

	public long last_warning_time = 0L;

	/**
	 * Defaults to 100 entries; initialze() resets the cap to check_count.
	 */
	public LongLinkedSet occur = new LongLinkedSet().setMax(100);
	public long check_period = 5 * 60 * 1000;
	public int check_count = 5;

	public boolean action;

	/**
	 * The copy shares the silent_hour and silent_day set objects. It gets its own empty occurrence
	 * set, capped at check_count.
	 */
	public WarnConf copyNew() {
		WarnConf o = new WarnConf();
		o.id = this.id;
		o.activated = this.activated;
		o.silent_hour = this.silent_hour;
		o.silent_day = this.silent_day;

		o.silent_interval = this.silent_interval;
		// Copies the last warning time, so a new copy starts with the same silent interval.
		o.last_warning_time = this.last_warning_time;

		o.occur = new LongLinkedSet().setMax(this.check_count);
		o.check_period = this.check_period;
		o.check_count = this.check_count;
		o.action = this.action;
		return o;
	}
	
	/**
	 * Prints the weekday names for today and the nine following days from DateUtil.helper.
	 */
	public static void main(String arg[]) {
		for(int i =0;i< 10;i++){
			System.out.println(DateUtil.helper.getWeekDay(DateUtil.yyyymmdd(System.currentTimeMillis()+86400000L*i)));
		}
	}
}
