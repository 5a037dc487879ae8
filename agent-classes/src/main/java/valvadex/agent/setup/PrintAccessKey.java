/*
 * Checks an access key and shows its contents. The argument is either a readable file holding the
 * key or the key text itself. A key that License.getKey rejects prints the error message; a valid
 * key prints its pcode and the length of its security key.
 */
package valvadex.agent.setup;

import java.io.File;

import valvadex.lang.License;
import valvadex.util.ArrayUtil;
import valvadex.util.FileUtil;

public class PrintAccessKey {

	public static void main(String args[]) {
		if (args.length == 0) return;
		System.setProperty("valvadex.disabled", "true");
		String s = args[0];
		// A readable path is replaced by the file's contents, and any other argument is taken as
		// the key text itself.
		if (new File(s).canRead()) {
			s = FileUtil.load(new File(s), "UTF-8");
		}
		s = s.trim();
		License.Key key;
		try {
			key = License.getKey(s);
		} catch (IllegalArgumentException e) {
			System.out.println("\tValvaDex AccessKey Error : " + e.getMessage());
			return;
		}
		System.out.println("\tPCODE : " + key.pcode);
		// Only the byte count of the security key is shown, not its contents.
		System.out.println("\tSECURITY_KEY : " + ArrayUtil.len(key.security_key) + " bytes");
	}
}
