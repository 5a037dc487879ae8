/*
 * Records per-id active and idle connection counts into two maps capped with setMax(1000), both
 * created on the first add.
 */
package valvadex.agent.plugin;

import valvadex.util.StringIntLinkedMap;

public class ConnectionCounterOut {
	public StringIntLinkedMap active;
	public StringIntLinkedMap idle;
	
	public void idle(String id, int cnt) {
		init();
		idle.add(id, cnt);
	}
	public void active(String id, int cnt) {
		init();
		active.add(id, cnt);
	}
	private void init() {
		if(active ==null) {
			active=new StringIntLinkedMap().setMax(1000);
			idle=new StringIntLinkedMap().setMax(1000);
		}
	}
	/**
	 * True once any count was added, since both maps are created together.
	 */
	public boolean isOk() {
		return active!=null;
	}
}
