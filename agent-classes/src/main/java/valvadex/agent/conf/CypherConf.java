/*
 * Rebuilds the shared network cypher from a key message. When cypher_level is above 0 the message
 * is decrypted first; it then holds an int, a blob and an int, plus one more int read only if
 * bytes remain.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.io.DataInputX;

public class CypherConf {

	public static long LICENSE_HASH64 = 0;
	public static int TRANSFER_KEY;
	public static byte[] SECURE_KEY;
	public static int HIDE_KEY;
	public static int PUBLIC_IP;
	
	public static Cypher cypher = Cypher.dummy;
	
	public static void updateNetCypherKey(byte[] data) {
		try {
			Configure conf = Configure.getInstance();
			
			if (conf.cypher_level > 0) {
				data = SecurityMaster.getInstance().cypher.decrypt(data, 0, data.length);
			}

			DataInputX in = new DataInputX(data);
			TRANSFER_KEY = in.readInt();
			SECURE_KEY = in.readBlob();
			HIDE_KEY = in.readInt();

			
			if (in.available() > 0) {
				PUBLIC_IP = in.readInt();
			}
			
			cypher = new Cypher(SECURE_KEY, HIDE_KEY);

		} catch (Exception e) {
			// Fields read before a failure keep their new values.
			cypher = Cypher.dummy;
			Logger.println("A213", 10, e.getMessage());
		}
	}
}
