/*
 * Collects Windows disk I/O figures by running the PowerShell script named by the
 * perfx_win_disk_ps1 setting, and sends them as a tagged count pack. send() stamps the pack time,
 * adds agent tags and lets read() fill the pack's field map. The pack is sent only when read()
 * returns true. read() splits each output line into key and value at ':', shortens the key and
 * stores the value as a float.
 */
package valvadex.perfx.sys.win;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.perfx.sys.PerfXSystem;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;

public class WinDiskIO {
	static boolean read(MapValue m) {
		InputStream is = null;
		OutputStream os = null;
		InputStream es = null;
		BufferedReader reader = null;
		try {

			String scriptPath = Configure.getInstance().getValue("perfx_win_disk_ps1", "./disk.ps1");
			// A missing script returns false, so send() sends nothing.
			if (!new File(scriptPath).exists()) {
				return false;
			}

			ProcessBuilder builder = new ProcessBuilder("powershell.exe", "-ExecutionPolicy", "Bypass", "-File",
					scriptPath);
			// Stderr is merged into stdout, so error lines reach the same key:value parsing. An
			// exception on any line ends the read with false.
			builder.redirectErrorStream(true);

			/* Script 실행 */
			Process process = builder.start();
			is = process.getInputStream();
			os = process.getOutputStream();
			es = process.getErrorStream();

			/* stdin, stdout, stderr 읽기 준비 */
			reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = reader.readLine()) != null) {

				String[] kv = StringUtil.divKeyValueTrim(line, ":");
				String key = key(kv[0]);
				float val = CastUtil.cfloat(kv[1]);
				m.put(key, val);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			FileUtil.close(reader);
			FileUtil.close(is);
			FileUtil.close(os);
			FileUtil.close(es);
		}
	}

	/**
	 * Keeps the key from its last "disk" onward and turns spaces and slashes into underscores. For
	 * example, "total disk reads/sec" becomes "disk_reads_sec". If the key has no "disk",
	 * lastIndexOf gives -1 and substring throws.
	 */
	private static String key(String k) {
		int x = k.lastIndexOf("disk");
		char[] ch = k.substring(x).toCharArray();
		StringBuilder sb = new StringBuilder();
		for (char c : ch) {
			if (c == ' ' || c == '/') {
				sb.append('_');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static void send() {
		TagCountPack p = new TagCountPack();
		// Truncates to whole seconds, so 1234567 ms becomes 1234000.
		p.time = DateUtil.currentTime() / 1000 * 1000;
		p.category = "win_disk_io";
		PerfXSystem.setTagAgentInfo(p);
		if (WinDiskIO.read(p.fields)) {
			DataPackSender.send(p, false);
		}
	}

}
