/*
 * Generates simulated transaction attributes: a service URL hash, an elapsed time and an HTTP
 * domain hash. Each URL and domain text is registered with DataTextAgent under its hash, and
 * callers get only the hash back. getElapsed shapes a mostly short, occasionally very long
 * distribution, with kind-specific outliers that ErrSimula.getError turns into errors.
 */
package valvadex.agent.setup.simula;

import java.util.Random;

import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;

public class TxSimula {
	static String[] testURLs = { "/Academic-Record/save", "/Registration/update", "/Graduation/delete",
			"/Leave-of-Absence/save", "/Lecture/edit", "/Academic-Record/operations/save", "/Registration/user/update",
			"/Graduation/status/delete", "/Leave-of-Absence/request/save", "/Lecture/schedule/edit",
			"/Academic-Record/department/history/save", "/Registration/portal/form/update",
			"/Graduation/review/application/delete", "/Leave-of-Absence/request/status/save",
			"/Lecture/schedule/slots/edit", "/Academic-Record/department/history/archives/save",
			"/Registration/portal/form/data/update", "/Graduation/review/application/results/delete",
			"/Leave-of-Absence/request/status/details/save", "/Lecture/schedule/slots/time/edit", "/Exam/save",
			"/Grade/update", "/Scholarship/delete", "/Counseling/request/submit", "/Library/operations/book/return",
			"/Admission/records/status/check", "/Attendance/history/details/save", "/Academic-Affairs/update/settings",
			"/Assignment/tasks/edit", "/Recruitment/portal/jobs/submit", "/Research/project/data/export",
			"/Club/members/add", "/External-Affairs/partnerships/review", "/Internship/status/request/save",
			"/Dormitory/room/allocation/update", "/Cafeteria/menu/review/submit", "/Student-Exchange/programs/register",
			"/Budget/planning/approval/process", "/Payment/portal/transactions/delete",
			"/Facility-Management/equipment/status/report", "/Maintenance/schedule/update/details",
			"/Notice/board/announcements/save", "/Email/inbox/messages/send", "/Evaluation/report/submit",
			"/Schedule/calendar/events/update", "/Seminar/sessions/attend", "/Document/forms/approval/status",
			"/Survey/questions/response/submit", "/Portal/access/login", "/Account/settings/security/update",
			"/Authentication/session/details/check", "/Course/materials/resources/share",
			"/Bank-Account/details/update", "/Certificate/verify/details", "/Attendance-Record/daily/save",
			"/Card/access/status/update", "/Preliminary/review/submit", "/Contest/entry/register",
			"/Lecture-Series/talks/details/view", "/Resource/library/overview", "/Report/sessions/save",
			"/Time/tracking/report/save", "/Meeting/schedule/details/update", "/Event/planning/status/check",
			"/Online/resources/download", "/Publication/articles/submit", "/Advertisement/campaign/overview",
			"/Notification/alerts/create", "/Interview/schedule/confirm", "/Contract/details/approval/save",
			"/Management/project/details/update", "/Planning/overview/steps/check", "/Finance/records/report/save",
			"/Accounting/transactions/verify", "/Promotion/campaign/status/update", "/Donation/portal/status/check",
			"/Matching/users/criteria/update", "/Information/overview/update", "/Security/settings/configure",
			"/Statistics/reports/save", "/Status/overview/check", "/Assessment/criteria/results/update",
			"/Guidance/sessions/details/edit" };

	/**
	 * An in-range u selects that URL directly. A larger u picks at random from every index but the
	 * last, since nextInt(length() - 1) stops one short.
	 */
	public static int getService(int u) {
		int hash;
		if (u < length()) {
			hash = HashUtil.hash(testURLs[u]);
			DataTextAgent.SERVICE.add(hash, testURLs[u]);
		} else {
			u = r.nextInt(length() - 1);
			hash = HashUtil.hash(testURLs[u]);
			DataTextAgent.SERVICE.add(hash, testURLs[u]);
		}

		return hash;
	}

	static Random r = new Random();

	static int rand(int min, int max) {
		return r.nextInt((max - min)) + min;
	}

	public static int length() {
		return testURLs.length;

	}

	/**
	 * Picks an elapsed time in milliseconds by testing branches in order. Each rand call draws
	 * fresh, so the chances below apply only to calls that reached that branch.
	 */
	public static int getElapsed(int okind, String kind, long time) {

		if ("수납".equals(kind)) {
			// nextInt() can be negative, so the remainder ranges from -3 to 3, and about three
			// calls in four take the random path.
			if (r.nextInt() % 4 != 0) {
				return rand(0, 10000);
			}
			// Otherwise a 20-minute sawtooth applies; for example, time % 1200000 = 100000 gives
			// 50000 ms. Past 70000, that is after the first 140 s of each cycle, it falls back to
			// a random value.
			int elapsed = (int) (time % 1200000L) / 2;
			if (elapsed > 70000)
				return rand(0, 10000);
			return elapsed;
		}
		// About 1 in 100 교환 calls and 1 in 200 시설 calls return these exact values.
		if ("교환".equals(kind) && rand(0, 100) == 0)
			return 30000;
		if ("시설".equals(kind) && rand(0, 200) == 0)
			return 60000;

		// Matches with chance 1 in 200 when okind % 100 is 0 to 99. A negative okind that is not a
		// multiple of 100 never matches.
		if (okind % 100 == rand(0, 200))
			return rand(0, 100000);
		// About 1% of the remaining calls get a long time from 20 s to just under 2000 s; of the
		// rest, two in three return under 1 s.
		if (rand(0, 100) == 99) {
			return rand(20000, 2000000);
		} else if (rand(0, 3) != 0) {
			return rand(0, 1000);

		}
		if (rand(0, 3) == 0)
			return rand(0, 5000);
		if (rand(0, 50) == 0)
			return rand(0, 9000);
		if (rand(0, 500) == 0)
			return rand(0, 30000);

		return rand(0, 500);
	}

	/**
	 * A remainder of 3, 4 or any negative value falls to the preview domain.
	 */
	public static int getDomain(int okind) {
		switch (okind % 5) {
		case 0:
			int dom = HashUtil.hash("service.app.example");
			DataTextAgent.HTTP_DOMAIN.add(dom, "service.app.example");
			return dom;
		case 1:
			int dom1 = HashUtil.hash("dev.app.example");
			DataTextAgent.HTTP_DOMAIN.add(dom1, "dev.app.example");
			return dom1;
		case 2:
			int dom2 = HashUtil.hash("stage.app.example");
			DataTextAgent.HTTP_DOMAIN.add(dom2, "stage.app.example");
			return dom2;
		default:
			int dom3 = HashUtil.hash("preview.app.example");
			DataTextAgent.HTTP_DOMAIN.add(dom3, "preview.app.example");
			return dom3;
		}
	}

}
