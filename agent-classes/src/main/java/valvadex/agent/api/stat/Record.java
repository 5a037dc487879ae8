/*
 * Holds one category's values in three maps, each capped by setMax(128), for longs, floats and
 * other Values, and copies them all into a MapValue when CustomCounter builds a pack.
 */
package valvadex.agent.api.stat;

import java.util.Enumeration;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.StringFloatLinkedMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLongLinkedMap;

public class Record {
    public  StringLongLinkedMap longFields = new StringLongLinkedMap().setMax(128);
    public  StringFloatLinkedMap floatFields = new StringFloatLinkedMap().setMax(128);
    public  StringKeyLinkedMap<Value> otherFields = new StringKeyLinkedMap<Value>().setMax(128);
    public  long lastUpdate;

    public boolean isEmpty() {
        // Empty only when all three maps are empty.
        return (longFields.size() + floatFields.size() + otherFields.size()) == 0;
    }

    public void setTo(MapValue m) {
        // Copies longs, then floats, then other values into m; a name present in more than one map
        // is put more than once.
        setLong(m);
        setFloat(m);
        setOther(m);
    }

    private void setLong(MapValue m) {
        // Each copier returns early on an empty map and otherwise puts every entry under its own
        // key.
        if (longFields.size() == 0)
            return;
        Enumeration<StringLongLinkedMap.StringLongLinkedEntry> en = longFields.entries();
        while (en.hasMoreElements()) {
            StringLongLinkedMap.StringLongLinkedEntry ent = en.nextElement();
            m.put(ent.getKey(), ent.getValue());
        }
    }

    private void setFloat(MapValue m) {
        if (floatFields.size() == 0)
            return;
        Enumeration<StringFloatLinkedMap.StringFloatLinkedEntry> en = floatFields.entries();
        while (en.hasMoreElements()) {
            StringFloatLinkedMap.StringFloatLinkedEntry ent = en.nextElement();
            m.put(ent.getKey(), ent.getValue());
        }
    }

    private void setOther(MapValue m) {
        if (otherFields.size() == 0)
            return;
        Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<Value>> en = otherFields.entries();
        while (en.hasMoreElements()) {
            StringKeyLinkedMap.StringKeyLinkedEntry<Value> ent = en.nextElement();
            m.put(ent.getKey(), ent.getValue());
        }
    }

}
