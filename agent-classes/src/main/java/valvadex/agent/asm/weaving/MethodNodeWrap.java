package valvadex.agent.asm.weaving;

import valvadex.org.objectweb.asm.tree.MethodNode;

public class MethodNodeWrap {
	public int index;
	public MethodNode method;
	public boolean hasChecked;
	public boolean isOriginMethodCall;
	public boolean skip;
	/**
	 * index is the method's position in the owning class's methods list.
	 */
	public MethodNodeWrap(int index, MethodNode method) {
		this.index = index;
		this.method = method;
		this.skip = false;
	}
}
