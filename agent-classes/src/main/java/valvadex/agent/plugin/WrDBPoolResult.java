/*
 * Holds one pool's name and active and idle counts; each setter converts its argument with
 * CastUtil, stores it and returns the stored value.
 */
package valvadex.agent.plugin;

import valvadex.util.CastUtil;

public class WrDBPoolResult {
	public String name;
	public int active;
	public int idle;
	public String name(Object x) {
		 name =CastUtil.cString(x);
		 return name;
	}
	public int active(Object x) {
		return active(CastUtil.cint(x));	
	}
	public int active(int x) {
		active=x;
		return active;	
	}
	public int idle(Object x) {
		return idle(CastUtil.cint(x));
	}
	public int idle(int x) {
		idle=x;
		return idle;	
	}
}
