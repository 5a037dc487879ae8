/*
 * One frame read from the server, holding its command code, its body, and the transfer key that
 * Receiver checks when encryption is on.
 */
package valvadex.agent.net;

import valvadex.util.ArrayUtil;

public class TcpReturn {
	public byte code;
	public byte[] data;
	public int transfer_key;
	
	@Override
	public String toString() {
		// Shows only the body length, not its bytes.
		return "TcpReturn [code=" + code + ", transfer_key=" + transfer_key + ", data="+ArrayUtil.len(data)+"]";
	}
	
}
