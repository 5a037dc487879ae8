/*
 * Front end for three separate DynaMethodProfile tables, chosen through updateMethod, updateArg
 * and updateReturn. update records a pending change for each class: an empty or "-" option marks
 * an active hook READY_TO_RESET, and any other option installs a new hook in READY_TO_REDEFINE.
 * apply then redefines each table in turn and stores the three result strings in the ParamPack.
 */
package valvadex.agent.control.profile;

import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.util.StringUtil;

public class DynaProfileControl {
	public static final DynaMethodProfile methodProfile = new DynaMethodProfile();
	public static final DynaMethodProfile capArgProfile = new DynaMethodProfile();
	public static final DynaMethodProfile capReturnProfile = new DynaMethodProfile();

	/**
	 * Appends one entry per call: "" when there is no active hook or it awaits reset, "*" for
	 * isAll, otherwise the joined method list such as "a,b".
	 */
	public static void read(DynaMethodProfile profile, ListValue listVal, String className) {
		DynaHook h = profile.getDyna(className);
		if (h == null || h.stat == DynaMode.NONE || h.stat == DynaMode.READY_TO_RESET)
			listVal.add("");
		else {
			if (h.isAll)
				listVal.add("*");
			else
				listVal.add(h.toConfig());
		}
	}

	public static void updateMethod(String className, String config) {
		update(methodProfile, className, StringUtil.trim(config));
	}

	public static void updateArg(String className, String config) {
		update(capArgProfile, className, StringUtil.trim(config));
	}

	public static void updateReturn(String className, String config) {
		update(capReturnProfile, className, StringUtil.trim(config));
	}

	public static void update(DynaMethodProfile profile, String className, String opt) {
		className = StringUtil.trim(className);
		opt = StringUtil.trim(opt);

		DynaHook h = profile.getDyna(className);

		if (StringUtil.isEmpty(opt) || "-".equals(opt)) {
			// delete
			if (h != null && h.stat != DynaMode.NONE)
				h.stat = DynaMode.READY_TO_RESET;
		} else {
			// add or append
			h = profile.newDyna(className);
			h.put(opt);
			h.stat = DynaMode.READY_TO_REDEFINE;
		}
	}

	public static void apply(ParamPack p) {
		// The keys result_method, result_arg and result_return hold "ok", "ok-none" or the
		// "error-" text for each table.
		String msg = methodProfile.apply();
		p.put("result_method", msg);
		msg = capArgProfile.apply();
		p.put("result_arg", msg);
		msg = capReturnProfile.apply();
		p.put("result_return", msg);

	}

}
