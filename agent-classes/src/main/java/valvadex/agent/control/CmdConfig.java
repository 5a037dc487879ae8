/*
 * Reads and rewrites the agent's configuration text as Java properties. readConfig parses the text
 * from Configure.loadText into a MapValue; update merges a MapValue of changes over that text and
 * saves the whole result with Configure.saveText.
 */
package valvadex.agent.control;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.lang.value.MapValue;
import valvadex.util.SortUtil;
import valvadex.util.StringEnumer;

public class CmdConfig {

    /**
     * Incoming keys replace existing ones and other keys are kept; output is sorted by key, one
     * key=value per line. If the current text fails to parse, nothing is saved.
     */
    public static void update(MapValue m) {
        String text = Configure.getInstance().loadText();
        Properties p = new Properties();
        try {
            if (text != null) {
                // Properties.load(Reader) exists only from Java 6, so on Java 5 the text is loaded
                // as bytes.
                if(Configure.isJava5())
                    p.load(new ByteArrayInputStream(text.getBytes()));
                else
                    p.load(new StringReader(text));
            }
        } catch (Exception e) {
            return;
        }

        StringEnumer en = m.keys();
        while (en.hasMoreElements()) {
            String key = en.nextString();
            String value = m.getText(key);
            p.put(key, value);
        }
        StringBuilder sb = new StringBuilder();

        String[] keys = SortUtil.sort_string(p.keys(), p.size());
        for (int i = 0; i < keys.length; i++) {
            sb.append(escape(keys[i], true)).append("=").append(escape(p.getProperty(keys[i]), false)).append("\n");
        }
        Configure.getInstance().saveText(sb.toString());
    }

    /**
     * Escapes s so Properties.load reads it back unchanged: backslash, control characters and = :
     * # ! get a backslash. A key escapes every space, since an unescaped space ends the key; a
     * value escapes only a leading space, which load would otherwise drop, so " a b" becomes "\ a
     * b".
     */
    private static String escape(String s, boolean isKey) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\': b.append("\\\\"); break;
            case '\n': b.append("\\n"); break;
            case '\r': b.append("\\r"); break;
            case '\t': b.append("\\t"); break;
            case '\f': b.append("\\f"); break;
            case '=': case ':': case '#': case '!': b.append('\\').append(c); break;
            case ' ':
                if (i == 0 || isKey)
                    b.append('\\');
                b.append(c);
                break;
            default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * A parse failure is ignored, so the map holds whatever entries were loaded, possibly none.
     */
    public static MapValue readConfig() {
        String text = Configure.getInstance().loadText();
        Properties p = new Properties();

        try {
            if (text != null) {
                if(Configure.isJava5())
                    p.load(new ByteArrayInputStream(text.getBytes()));
                else
                    p.load(new StringReader(text));
            }
        } catch (Exception e) {
        }

        MapValue m = new MapValue();
        Enumeration<String> en = (Enumeration<String>) p.propertyNames();
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            String value = p.getProperty(key);
            m.put(key, value);
        }
        return m;
    }
}
