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
     * Merges the given keys over the saved settings; the file is rewritten sorted by key and
     * without its comments.
     */
    public static void update(MapValue m) {
        String text = Configure.getInstance().loadText();
        Properties p = new Properties();
        try {
            if (text != null) {
                // getBytes uses the platform charset while Properties.load reads the stream as
                // ISO-8859-1.
                p.load(new ByteArrayInputStream(text.getBytes()));
            }
        } catch (Exception e) {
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
            sb.append(keys[i]).append("=").append(p.getProperty(keys[i])).append("\n");
        }
        Configure.getInstance().saveText(sb.toString());
    }

    public static MapValue readConfig() {
        String text = Configure.getInstance().loadText();
        Properties p = new Properties();

        try {
            if (text != null) {
                // The Reader overload of Properties.load does not exist on Java 5, so the byte
                // stream form is used there.
                if(Configure.isJava5())
                    p.load(new ByteArrayInputStream(text.getBytes()));
                else
                    p.load(new StringReader(text));
            }
        } catch (Exception e) {
        }

        MapValue m = new MapValue();
        // propertyNames also includes keys from Properties defaults, though none are set here.
        Enumeration<String> en = (Enumeration<String>) p.propertyNames();
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            String value = p.getProperty(key);
            m.put(key, value);
        }
        return m;
    }
}
