/*
 * Maps the prod_level setting onto one of three levels, stored as a public name and a private
 * number that isBasic, isStandard and isAdvanced compare against.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfProduct {

	public static String prod_level = "standard";

	private static int _prod_level_ = 1;

	public static void apply(Configure conf) {
		String value = conf.getValue("prod_level", "standard");

		if ("basic".equals(value)) {
			_prod_level_ = 1;
			prod_level = "basic";
		} else if ("standard".equals(value)) {
			_prod_level_ = 2;
			prod_level = "standard";
		} else {
			// Any other text becomes advanced, including "Basic", because equals is
			// case-sensitive.
			_prod_level_ = 3;
			prod_level = "advanced";
		}
	}

	public static boolean isBasic() {
		return _prod_level_ == 1;
	}

	public static boolean isStandard() {
		return _prod_level_ == 2;
	}

	public static boolean isAdvanced() {
		return _prod_level_ == 3;
	}
}
