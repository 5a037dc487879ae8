/*
 * Passes a TagCountPack to DataPackSender's one-way send, silently dropping any pack without a
 * category.
 */
package valvadex.agent.api.stat;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;

public class NetProxy {

    public static void send(TagCountPack p, boolean flush) {
        if(p.category == null)
            return;
        DataPackSender.sendOneWay(p, flush);
    }

}
