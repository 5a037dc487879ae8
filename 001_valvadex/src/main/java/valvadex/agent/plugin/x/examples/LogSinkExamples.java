package valvadex.agent.plugin.x.examples;

import java.nio.charset.StandardCharsets;

import valvadex.agent.plugin.WrLogSinkPack;
import valvadex.agent.plugin.x.LogSink;

public class LogSinkExamples extends LogSink {
	@Override
	public void process(WrLogSinkPack log) {
		
		// Encodes with the platform default charset, then decodes as UTF-8; the result only
		// matches the input when the default charset is UTF-8.
		byte[] bytes = log.content().getBytes();
		
		String content = new String(bytes, StandardCharsets.UTF_8);
		
		log.inner().content = content;
    }
}
