package valvadex.logsink;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfPIIMask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.pii.PiiMask;
import valvadex.agent.plugin.PluginLogSink;
import valvadex.lang.pack.LogSinkPack;
import valvadex.logsink.zip.ZipSendProxyThread;
import valvadex.util.DateUtil;

/**
 * Turns a LineLog into a LogSinkPack, adds logsink_tags (a line's own tag of the same name wins),
 * hands it to the LogSink.x plug-in (which may drop it), masks it when pii_mask_logsink_enabled, and hands it to the zip thread or straight to the sender.
 */
public class SenderUtil {

	public static void send(LineLog log) {
		LogSinkPack p = new LogSinkPack();
		// Time 0 is resolved here, at send time, not when the line was collected.
		p.time = log.time != 0 ? log.time : DateUtil.currentTime();
		p.category = log.category;
		// The LineLog's maps are reused, so the config tags added below also show up in log.tags.
		p.tags = log.tags;
		p.fields = log.fields;
		p.content = log.content;
		if (ConfLogSink._has_logsink_tags_) {
			for (String[] t : ConfLogSink.logsink_tags) {
				if (p.tags.containsKey(t[0]) == false)
					p.tags.put(t[0], t[1]);
			}
		}
		// The plug-in sees the config tags but unmasked content, since masking runs after it.
		PluginLogSink.process(p);
		if (p.dropped)
			return;
		if (ConfPIIMask.pii_mask_logsink_enabled) {
			PiiMask.parseLogSink(p);
		}
		if (ConfLogSink.logsink_zip_enabled) {
			ZipSendProxyThread.getInstance().add(p);
		} else {
			DataPackSender.sendLogSink(p, false);
		}
	}
}
