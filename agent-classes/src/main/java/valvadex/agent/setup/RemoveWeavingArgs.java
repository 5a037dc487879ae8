/*
 * Parses the command-line arguments once, in the constructor, into two maps that the getters read:
 * cmds holds a flag for each of help, list, remove, debug and error, and parameter holds the
 * values given after -r. Each switch takes one leading dash in a short or long form, such as -r or
 * -remove.
 */
package valvadex.agent.setup;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

class RemoveWeavingArgs {
    /**
     * Holds the "remove" key only once -r has been seen, so getRemoveSet returns null when -r is
     * absent and an empty set for a bare -r.
     */
    private Map<String, LinkedHashSet<String>> parameter = new HashMap<>();
    private Map<String, Boolean> cmds = new HashMap<>();

    /**
     * A help or list switch ends parsing at once, so later arguments are ignored: "-r a -l b"
     * records remove with {a} plus list. Each -r starts a fresh set, so "-r a -r b" keeps only
     * {b}, and -d or -e turns collection off: "-r a -d b" keeps {a}. Unknown switches are skipped.
     */
    public RemoveWeavingArgs(String[] args) {
        boolean isDebugParam = false;
        boolean isErrorParam = false;
        boolean isRemoveParam = false;

        String key = null;
        String value = null;
        int i = 0;
        LinkedHashSet<String> params = null;
        cmds.put("help", false);
        cmds.put("list", false);
        cmds.put("remove", false);
        cmds.put("debug", false);
        cmds.put("error", false);

        while (i < args.length) {
            if (args[i].startsWith("-")) {
                key = args[i].substring(1);
                if (key == null) {
                    i++;
                    continue;
                }

                if (isHelpKey(key)) {
                    cmds.put("help", true);
                    return;
                }
                if (isListKey(key)) {
                    cmds.put("list", true);
                	return;
                }
                if (isDebugKey(key)) {
                    cmds.put("debug", true);
                    isDebugParam = true;
                    isRemoveParam = false;
                }
                if (isErrorKey(key)) {
                    cmds.put("error", true);
                    isErrorParam = true;
                    isRemoveParam = false;
                }
                if (isRemoveKey(key)) {
                    params = new LinkedHashSet<>();
                    parameter.put("remove", params);
                    cmds.put("remove", true);
                    isRemoveParam = true;
                    isDebugParam = false;
                }

                i++;
                continue;
            }

            value = args[i];

            if (isRemoveParam) {
                if (value == null || value.length() == 0) {
                    i++;
                    continue;
                }
                // Duplicate values collapse in the LinkedHashSet, which keeps first-seen order.
                params.add(value);
                value = null;
            }

            if (!isDebugParam && !isErrorParam) {
                i++;
                continue;
            }

            i++;
        }
    }

    private boolean isHelpKey(String key) {
        return ("h".equals(key) || "help".equals(key));
    }
    private boolean isListKey(String key) {
        return ("l".equals(key) || "list".equals(key));
    }
    private boolean isRemoveKey(String key) {
        return ("r".equals(key) || "remove".equals(key));
    }
    private boolean isDebugKey(String key) {
    	return ("d".equals(key) || "debug".equals(key));
    }
    private boolean isErrorKey(String key) {
    	return ("e".equals(key) || "error".equals(key));
    }

    public LinkedHashSet<String> getRemoveSet(String key) {
        return parameter.get(key);
    }

    /**
     * Each getter reads cmds, which has entries only for the five keys set in the constructor; any
     * other key gives null, and unboxing it throws NullPointerException.
     */
    public boolean getError(String key) {
        return cmds.get(key).booleanValue();
    }
    public boolean getDebug(String key) {
        return cmds.get(key).booleanValue();
    }
    public boolean getHelp(String key) {
        return cmds.get(key).booleanValue();
    }
    public boolean getList(String key) {
        return cmds.get(key).booleanValue();
    }
    public boolean getRemove(String key) {
        return cmds.get(key).booleanValue();
    }
}
