package valvadex.agent.plugin.x.examples;

import java.nio.charset.StandardCharsets;

import valvadex.agent.plugin.WrLogSinkPack;
import valvadex.agent.plugin.x.LogSink;

public class LogSinkExamples extends LogSink {
	@Override
	public void process(WrLogSinkPack log) {
		
		// Encodes as UTF-8, then decodes as UTF-8; the result
		// matches the input regardless of the default charset.
		byte[] bytes = log.content().getBytes(StandardCharsets.UTF_8);
		
		String content = new String(bytes, StandardCharsets.UTF_8);
		
		log.inner().content = content;
    }
}
