/*
 * Base for periodic producers polled by CustomCounter: process calls run and sends a non-null pack
 * with fields, stamping it with the registered category and current time.
 */
package valvadex.agent.api.stat;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;

public abstract class Process {
    String category;
    protected long lastDateUnit;
    protected long lastHourUnit;
    protected long lastProcessTime;

    /**
     * True once dur ms have passed since lastProcessTime, which starts at 0.
     */
    protected boolean isTimeDuration(long dur) {
        return System.currentTimeMillis() - lastProcessTime >= dur;
    }

    public void process() {
        TagCountPack p = run(category);
        if(p == null || p.fields.size() == 0)
            return;
        p.category = category;
        p.time = DateUtil.currentTime();
        DataPackSender.send(p);
    }

    protected abstract TagCountPack run(String category);
}
