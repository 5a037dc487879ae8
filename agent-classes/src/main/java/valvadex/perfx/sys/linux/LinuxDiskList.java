/*
 * Lists the whole-disk block devices that lsblk reports and caches the set for the life of the
 * process.
 */
package valvadex.perfx.sys.linux;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import valvadex.agent.Logger;
import valvadex.util.FileUtil;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

public class LinuxDiskList {

	static StringLinkedSet disks;

	public static synchronized StringLinkedSet getDisks() {
		// The set is cached after the first call even if the command failed and left it empty, so
		// the command never runs again.
		if (disks != null)
			return disks;
		disks = new StringLinkedSet();
		InputStream is = null;
		OutputStream os = null;
		InputStream es = null;
		BufferedReader reader = null;
		try {
			Process process = Runtime.getRuntime().exec("lsblk");
			is = process.getInputStream();
			os = process.getOutputStream();
			es = process.getErrorStream();

			reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				// A line is kept when "disk" appears after its first character, as it does in the
				// type column. The line's first word is the device name.
				if (line.indexOf("disk") > 0) {
					disks.put(StringUtil.firstWord(line, " \t"));
				}
			}
			Logger.println("disk-list", "list up : " + disks);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtil.close(reader);
			FileUtil.close(is);
			FileUtil.close(os);
			FileUtil.close(es);
		}
		return disks;
	}

}
