/*
 * Gathers pool counters from one or more pool classes into a single shared javax_dbcon_pool pack
 * until sendAndReset sends it and clears it. The pack stores one row per pool across index-aligned
 * field lists. prepare creates the pack only when none exists, so the time, rounded down to 5
 * seconds, is set by the first call after a reset. Later calls only append rows.
 */
package valvadex.agent.control.ds;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.pools.CNT;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class JavaXDBConPoolFold {
    static Configure conf = Configure.getInstance();
    static TagCountPack pack;

    public static void prepare(String classId, StringKeyLinkedMap<CNT> pool) {
        if (pack == null) {
            pack = new TagCountPack();
            pack.category = "javax_dbcon_pool";
            pack.time = DateUtil.now() / 5000 * 5000;
            if (StringUtil.isNotEmpty(conf.OKIND_NAME)) {
                pack.putTag("okindName", conf.OKIND_NAME);
            }
            if (StringUtil.isNotEmpty(conf.ONODE_NAME)) {
                pack.putTag("onodeName", conf.ONODE_NAME);
            }
            pack.putTag("oname", SecurityMaster.getInstance().ONAME);
            pack.tags.put("!rectype", 2);
        }

        ListValue idLv = pack.fields.internList("@id");
        ListValue poolLv = pack.fields.internList("pool");
        ListValue classLv = pack.fields.internList("class");
        ListValue actLv = pack.fields.internList("act");
        ListValue idleLv = pack.fields.internList("idle");
        ListValue totLv = pack.fields.internList("tot");

        StringEnumer en = pool.keys();
        while (en.hasMoreElements()) {
            String key = en.nextString();
            CNT cnt = pool.get(key);
            // Each row adds one entry to all six lists; @id is a hash of the pool key, and tot is
            // act plus idle, e.g. 3 active and 7 idle give 10.
            idLv.add(HashUtil.hash(key));
            poolLv.add(key);
            classLv.add(classId);
            actLv.add(cnt.act);
            idleLv.add(cnt.idle);
            totLv.add(cnt.act + cnt.idle);
        }

    }

    /**
     * Sends only if prepare has run since the last reset; setting pack to null makes the next
     * prepare start a new pack with a new time.
     */
    public static void sendAndReset() {
        if (pack != null) {
            DataPackSender.send(pack);
        }
        pack = null;
    }
}
