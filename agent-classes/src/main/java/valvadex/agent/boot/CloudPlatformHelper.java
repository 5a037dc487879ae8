package valvadex.agent.boot;

import java.io.File;

import valvadex.agent.Logger;
import valvadex.lang.pack.ParamPack;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;

/**
 * Finds the cloud the host runs in from environment variables and the firmware (DMI) files, with
 * no network call, and puts it as CLOUD_PLATFORM (AWS, GCP or AZURE) into the boot info.
 */
public class CloudPlatformHelper {
	public static boolean HAS_CHECKED = false;

	/**
	 * The first element is the platform, the rest are variables; any one set picks it, and rows
	 * are tried in order AWS, GCP, AZURE.
	 */
	private static final String[][] ENVS = {
			{ "AWS", "AWS_EXECUTION_ENV", "ECS_CONTAINER_METADATA_URI", "ECS_CONTAINER_METADATA_URI_V4",
					"AWS_LAMBDA_FUNCTION_NAME" },
			{ "GCP", "K_SERVICE", "GAE_SERVICE", "GOOGLE_CLOUD_PROJECT" },
			{ "AZURE", "WEBSITE_SITE_NAME", "IDENTITY_ENDPOINT", "MSI_ENDPOINT" } };
	private static final String DMI = "/sys/class/dmi/id/";
	// The asset tag Azure puts on its virtual machines, unlike other Hyper-V hosts.
	private static final String AZURE_ASSET_TAG = "7783-7084-3265-9085-8269-3286-77";

	public static void update(ParamPack info) {
		// Set before detection, so it stays true even if detection throws.
		HAS_CHECKED = true;
		String csp = detect();
		if (csp != null) {
			info.put("CLOUD_PLATFORM", csp);
		}
		Logger.println("CloudPlatform", "CLOUD_PLATFORM=" + csp);
	}

	static String detect() {
		for (String[] e : ENVS) {
			for (int i = 1; i < e.length; i++) {
				if (System.getenv(e[i]) != null)
					return e[0];
			}
		}
		// read lower-cases each file and gives "" when missing, so the matches below ignore case
		// and absent files.
		String vendor = read(DMI + "sys_vendor") + " " + read(DMI + "bios_vendor") + " " + read(DMI + "product_name");
		if (vendor.contains("amazon") || read("/sys/hypervisor/uuid").startsWith("ec2"))
			return "AWS";
		if (vendor.contains("google"))
			return "GCP";
		// Exact match after trimming; the tag has no letters, so lower-casing leaves it unchanged.
		if (read(DMI + "chassis_asset_tag").equals(AZURE_ASSET_TAG))
			return "AZURE";
		// No match: update puts no CLOUD_PLATFORM at all.
		return null;
	}

	/** Lower-case content, or "" when the file is missing or unreadable. */
	private static String read(String path) {
		return StringUtil.trimEmpty(FileUtil.load(new File(path), "UTF-8")).toLowerCase();
	}
}
