/*
 * Watches one text file for new lines that contain any of a set of keywords, and forwards each hit
 * as a log pack. An outside loop calls process() again and again. It keeps a byte offset into the
 * file, anchored at the current end on first sight, so older content is never scanned. From there
 * it reads forward in fixed-size chunks and hands each chunk to parseAndSend, which sends the
 * first matching line through send. activate, stop and reset only move the offset or flip the
 * active flag, and the caller checks that flag before calling process.
 */
package valvadex.logsink.watch;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Arrays;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.plugin.PluginLogSink;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;

public class WatchLog {

	private final String id;
	private boolean activated = false;
	private File file;
	/**
	 * A value of -1 means no anchor yet: the next readable process() call sets the offset to the
	 * file's length instead of reading.
	 */
	private long file_pos = -1L;
	String[] words = null;
	public int check_interval = 1000;
	private long last_check_time;

	public WatchLog(String id) {
		this.id = id;
	}

	public void config(String id, File file) {
		this.file = file;
	}

	public void process() throws IOException {

		if (!file.canRead()) {
			file_pos = -1L;
			return;
		}

		if (file_pos < 0) {
			file_pos = file.length();
			return;
		}
		long now = System.currentTimeMillis();
		if (now < last_check_time + check_interval) {
			return;
		}
		last_check_time = System.currentTimeMillis();

		if (file_pos > file.length()) {
			// assume file is copy-truncate mode
			file_pos = file.length();
			return;
		}

		long fileLength = file.length();
		RandomAccessFile raf = null;
		try {
			int match = 0;
			raf = new RandomAccessFile(file, "r");
			// At most watchlog_read_count chunks are read per call, and the offset is saved after
			// each one, so any remainder is read on a later call.
			for (int readCnt = 0; readCnt < ConfLogSink.watchlog_read_count; readCnt++) {
				if (file_pos >= fileLength)
					break;

				raf.seek(file_pos);
				byte[] buffer = new byte[ConfLogSink.watchlog_buffer_size];
				int len = raf.read(buffer);
				file_pos = raf.getFilePointer();
				if (len == 0)
					break;
				// Only the first matching line of a chunk is sent. For example, with a send count
				// of 2, the second matching chunk jumps the offset to the length measured at the
				// start, which skips the rest of the backlog.
				if (parseAndSend(buffer, len)) {
					match++;
					if (match >= ConfLogSink.watchlog_send_count) {
						file_pos = fileLength;
						return;
					}
				}
			}
		} finally {
			FileUtil.close(raf);
		}
	}

	private boolean parseAndSend(byte[] buffer, int len) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(buffer, 0, len);
		BufferedReader r = new BufferedReader(new InputStreamReader(bin));
		String line = r.readLine();
		while (line != null) {
			// Keywords are tried in list order, so a line that contains several is tagged with the
			// first one listed.
			for (int i = 0; i < words.length; i++) {
				if (line.indexOf(words[i]) >= 0) {
					send(words[i], this, line);
					return true;
				}
			}
			line = r.readLine();
		}
		return false;
	}

	static Configure conf = Configure.getInstance();

	private void send(String word, WatchLog wlog, String line) {
		LogSinkPack p = new LogSinkPack();
		p.time = DateUtil.currentTime();
		p.category = "watchlog." + wlog.id;
		p.tags.put("keyword", word);
		p.tags.put("id", id);
		p.tags.put("file", wlog.file.getName());
		p.tags.put("taglog", "1");
		p.content = line;
		// This holds the file's length at send time, not the position of the matched line.
		p.line = wlog.file.length();
		PluginLogSink.process(p);
		// A plugin may mark the pack as dropped to suppress sending it.
		if (p.dropped)
			return;
		DataPackSender.sendLogSink(p, false);
	}

	public void activate() {
		// Only the first activation re-anchors the offset; calling this again while active keeps
		// the current position.
		if (!activated) {
			if (file.exists()) {
				file_pos = file.length();
			} else {
				file_pos = -1L;
			}
		}
		activated = true;
	}

	public void stop() {
		activated = false;
	}

	public boolean isActive() {
		return activated;
	}

	@Override
	public String toString() {
		return "WatchLog [id=" + id + ", activated=" + activated + ", file=" + file + ", file_pos=" + file_pos
				+ ", words=" + Arrays.toString(words) + "]";
	}

	public void reset() {
		file_pos = -1;
	}

}
