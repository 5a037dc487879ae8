/*
 * Reports inode usage for each mounted file system on Linux by running df -i and turning its table
 * into a pack with one field list per column header. read returns the command output, process
 * parses it into the pack, and send stamps the time and agent tags and then sends the pack. After
 * ten failed runs, read stops running the command and returns null.
 */
package valvadex.perfx.sys.linux;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.perfx.sys.PerfXSystem;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class LinuxDiskInodeUsage {

	/**
	 * Decremented on each failed run of the command; at zero, read returns null without trying
	 * again.
	 */
	static int readError = 10;

	static String read() {
		if (readError <= 0)
			return null;
		InputStream is = null;
		OutputStream os = null;
		InputStream es = null;
		try {
			Process process = Runtime.getRuntime().exec("df -i");
			is = process.getInputStream();
			os = process.getOutputStream();
			es = process.getErrorStream();
			byte[] isBytes = FileUtil.readAll(is);
			return new String(isBytes);
		} catch (Throwable th) {
			readError--;
			Logger.println("df -i", th);
			return null;
		} finally {
			FileUtil.close(is);
			FileUtil.close(os);
			FileUtil.close(es);
		}

	}

	static boolean process(TagCountPack p) {
		BufferedReader reader = null;
		ListValue idLv = p.fields.newList("@id");
		ListValue[] fLv = null;
		try {
			String str = read();
			reader = new BufferedReader(new StringReader(str));
			String line;
			List<String> fields = null;
			while ((line = reader.readLine()) != null) {
				// The first line is the header. Each column name becomes a field list, and later
				// rows append to those lists by position.
				if (fields == null) {
					fields = readFields(line);
					fLv = new ListValue[fields.size()];
					for (int i = 0; i < fields.size(); i++) {
						fLv[i] = p.fields.newList(fields.get(i));
					}
					continue;
				}
				// Loop devices and tmpfs mounts are left out.
				if (line.indexOf("loop") >= 0 || line.startsWith("tmpfs ")) {
					continue;
				}
				String[] val = StringUtil.tokenizer(line, " \t");
				// Rows whose token count differs from the header are dropped, so values stay
				// aligned with their columns.
				if (val != null && val.length == fields.size()) {
					for (int i = 0; i < val.length; i++) {
						String fn = fields.get(i);
						// The mount point also gives the row id, a hash of its path. The file
						// system name and any other value starting with a slash stay strings, and
						// everything else is parsed as a number.
						if (fn.equals("Mounted")) {
							idLv.add(HashUtil.hash(val[i]));
							fLv[i].add(val[i]);
						} else if (fn.equals("Filesystem")) {
							fLv[i].add(val[i]);
						} else if (val[i].startsWith("/")) {
							fLv[i].add(val[i]);
						} else {
							fLv[i].add(toVal(val[i]));
						}
					}
				}
			}

		} catch (Exception e) {
			Logger.println(e.toString());
			return false;
		} finally {
			FileUtil.close(reader);
		}
		return true;
	}

	private static List<String> readFields(String line) {
		List<String> fields = new ArrayList<String>();
		String[] val = StringUtil.tokenizer(line, " \t");
		// The header ends in the two words "Mounted on". Skipping the token after "Mounted" makes
		// the header count match the column count of each data row.
		for (int i = 0; i < val.length; i++) {
			fields.add(val[i]);
			if (val[i].equals("Mounted")) {
				i++;
			}
		}
		return fields;
	}

	private static long toVal(String v) {
		// The trailing percent sign is removed, so "12%" is stored as 12.
		if (v.endsWith("%")) {
			return CastUtil.clong(v.substring(0, v.length() - 1));
		} else {
			return CastUtil.clong(v);
		}
	}

	public static void send() {

		TagCountPack p = new TagCountPack();
		p.time = (DateUtil.currentTime() / 1000) * 1000;
		p.category = "linux_disk_inode";
		PerfXSystem.setTagAgentInfo(p);
		p.tags.put("!rectype", 2);
		process(p);
		DataPackSender.send(p, false);

	}

}
