/*
 * Generates synthetic monitoring traffic for a set of fake agents and sends it to the collector
 * over the agent's TCP channel. A static initializer builds the agents. A background thread
 * (txRun) then emits transaction profiles and tallies per-agent hit maps and per-service
 * statistics. The main loop drains those tallies: every 5 seconds it sends hit maps, plus counter
 * and realtime-user packs for each agent, and at each minute change it sends the accumulated
 * transaction statistics. The hit map and the stats table are shared by the two threads and are
 * swapped out or removed when sent.
 */
package valvadex.agent.setup;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.setup.simula.CpuSimula;
import valvadex.agent.setup.simula.ErrSimula;
import valvadex.agent.setup.simula.HeapSimula;
import valvadex.agent.setup.simula.TxSimula;
import valvadex.agent.setup.simula.UserSimula;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.RealtimeUserPack1;
import valvadex.lang.pack.StatTransactionPack1;
import valvadex.lang.pack.TransactionRec;
import valvadex.lang.service.TxRecord;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;
import valvadex.util.cardinality.HyperLogLog;

public class Simula {

	/**
	 * Keys of agents in insertion order, captured once by the static initializer; both loops reach
	 * each agent through this array.
	 */
	static int oids[];

	static class Agent {
		int oid;
		String oname;
		int okind;
		String kind;

		public Agent(int oid, String oname, int okind, String kind) {
			this.oid = oid;
			this.oname = oname;
			this.okind = okind;
			this.kind = kind;
		}
	}

	static IntKeyLinkedMap<Agent> agents = new IntKeyLinkedMap<Agent>();
	/**
	 * Kept parallel to agentEng by index; equal names hash to the same okind, so a name listed
	 * twice, such as the two graduation entries, yields a single kind hash.
	 */
	static String[] agentKind = { "학적", "등록", "졸업", "휴학", "복학", "강의", "시험", "성적", "장학", "상담", "도서관", "입학", "출석",
			"학사업무", "과제", "채용", "연구", "동아리", "대외업무", "인턴십", "기숙사", "식당", "교환학생", "예산", "결제", "시설관리",
			"유지보수", "공지", "이메일", "평가", "일정", "세미나", "졸업", "문서", "설문", "포털", "계정", "인증", "과목", "계좌",
			"증명서", "출결기록", "카드", "예비", "공모전", "강의시리즈", "자료", "보고서", "시간", "회의", "이벤트", "온라인",
			"출판", "광고", "알림", "면접", "계약", "관리", "기획", "재무", "회계", "홍보", "기부", "평가", "지도" };
	static String[] agentEng = { "Academic-Record", "Registration", "Graduation", "Leave-of-Absence",
			"Reinstatement", "Lecture", "Exam", "Grade", "Scholarship", "Counseling", "Library", "Admission",
			"Attendance", "Academic-Affairs", "Assignment", "Recruitment", "Research", "Club", "External-Affairs",
			"Internship", "Dormitory", "Cafeteria", "Student-Exchange", "Budget", "Payment", "Facility-Management",
			"Maintenance", "Notice", "Email", "Evaluation", "Schedule", "Seminar", "Graduation", "Document", "Survey",
			"Portal", "Account", "Authentication", "Course", "Bank-Account", "Certificate", "Attendance-Record",
			"Card", "Preliminary", "Contest", "Lecture-Series", "Resource", "Report", "Time", "Meeting", "Event",
			"Online", "Publication", "Advertisement", "Notification", "Interview", "Contract", "Management",
			"Planning", "Finance", "Accounting", "Promotion", "Donation", "Assessment", "Guidance" };
	static Random r = new Random();
	static {
		for (int i = 0; i < agentKind.length; i++) {
			// rand excludes its upper bound, so each kind gets 2 to 4 agents.
			int n = rand(2, 5);
			for (int j = 1; j <= n; j++) {
				String oname = agentEng[i] + "-(" + agentKind[i] + ")-" + j;
				// oid is the hash of the full name, so the repeated Graduation entry produces the
				// same onames, and so the same oid keys, as the first one.
				int oid = HashUtil.hash(oname);
				int okind = HashUtil.hash(agentKind[i]);
				String kind = agentKind[i];

				agents.put(oid, new Agent(oid, oname, okind, kind));
			}
		}
		// Taken after all puts, so it lists each distinct oid once.
		oids = agents.keyArray();
	}

	/**
	 * Returns min up to max-1, and max must exceed min for nextInt to accept the bound; rand(1, 3)
	 * yields 1 or 2.
	 */
	static int rand(int min, int max) {
		return r.nextInt(max - min) + min;
	}

	/**
	 * Emits one transaction profile per agent in round-robin order, with a 1 ms pause between
	 * them, and records the same transaction in statTx and the current hit map; an exception is
	 * printed and the loop goes on.
	 */
	static Runnable txRun = new Runnable() {
		public void run() {
			int n = 0;
			int u = 0;
			while (true) {
				try {
					Agent agent = agents.get(oids[n]);
					TxRecord tx = new TxRecord();
					tx.txid = KeyGen.next();
					tx.service = TxSimula.getService(n);
					tx.wclientId = KeyGen.next();
					tx.endTime = System.currentTimeMillis();
					tx.ipaddr = agent.oid;
					tx.domain = TxSimula.getDomain(agent.okind);
					tx.elapsed = TxSimula.getElapsed(agent.okind, agent.kind, tx.endTime);
					tx.error = ErrSimula.getError(agent.oid, agent.kind, tx.elapsed);
					// Sub-times are fixed, truncated fractions of elapsed: for elapsed 1000 ms,
					// HTTP calls get 300, SQL 500 and fetch 200.
					tx.httpcCount = 2;
					tx.httpcTime = (int) (tx.elapsed * 0.3);

					tx.sqlCount = 5;
					tx.sqlTime = (int) (tx.elapsed * 0.5);
					tx.sqlFetchCount = 3000;
					tx.sqlFetchTime = (int) (tx.elapsed * 0.2);

					ProfilePack profile = new ProfilePack();
					profile.pcode = SecurityMaster.getInstance().PCODE;
					profile.time = tx.endTime;
					profile.oid = agent.oid;
					profile.okind = agent.okind;
					profile.transaction = tx;

					TcpRequestMgr.getInstance().addProfile(0, false, profile);

					// Wraps to 0 after the last oid, so the walk over the agents repeats forever.
					n++;
					if (n >= oids.length) {
						n = 0;
					}

					// Two-level lookup, first by agent oid and then by service hash; missing
					// levels come from the create overrides on statTx.
					TransactionRec r = statTx.intern(profile.oid).intern(tx.service);
					r.setUrlHash(tx.service);
					r.count++;
					if (tx.error != 0) {
						r.error++;
					}
					r.time_max = Math.max(r.time_max, tx.elapsed);
					r.time_sum += tx.elapsed;
					// Sum of squares for variance; the product is computed in int, so an elapsed
					// above 46340 ms overflows before it is added.
					r.time_sqr_sum += (tx.elapsed * tx.elapsed);

					addTx(profile.oid, tx.endTime, tx.elapsed, tx.error != 0);

					if (++u >= TxSimula.length()) {
						u = 0;
					}
					ThreadUtil.sleep(1);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	};

	/**
	 * Per-agent, per-service transaction tallies, filled by txRun and removed agent by agent in
	 * sendStat at each minute change; create builds the inner map or record for a key seen for the
	 * first time.
	 */
	private static IntKeyLinkedMap<IntKeyLinkedMap<TransactionRec>> statTx = new IntKeyLinkedMap<IntKeyLinkedMap<TransactionRec>>() {
		@Override
		protected IntKeyLinkedMap<TransactionRec> create(int key) {
			return new IntKeyLinkedMap<TransactionRec>() {
				@Override
				protected TransactionRec create(int key) {
					return new TransactionRec();
				}
			};
		}
	};

	/**
	 * Current 5-second hit map per agent; resetHit installs an empty map, so the main loop sends
	 * the old one while txRun fills the new one.
	 */
	static IntKeyLinkedMap<HitMapPack1> hit = createMap();

	private static IntKeyLinkedMap<HitMapPack1> createMap() {
		return new IntKeyLinkedMap<HitMapPack1>() {
			@Override
			protected HitMapPack1 create(int oid) {
				HitMapPack1 h = new HitMapPack1();
				h.oid = oid;
				return h;
			}
		};
	}

	private static IntKeyLinkedMap<HitMapPack1> resetHit() {
		IntKeyLinkedMap<HitMapPack1> old = hit;
		hit = createMap();
		return old;
	}

	/**
	 * Adds one elapsed sample, flagged as error or not, to the agent's entry in whichever hit map
	 * is current at the time of the call; etime is not used.
	 */
	public static void addTx(int oid, long etime, int elapsed, boolean isError) {
		hit.intern(oid).add(elapsed, isError);
	}

	public static void main(String[] args) {
		// These properties are set before Configure is initialised; the agent name is the oname of
		// the first generated agent.
		System.setProperty("valvadex.disabled", "true");
		System.setProperty("valvadex.name", agents.getFirstValue().oname);
		System.setProperty("text_queue_size", "1000");
		System.setProperty("net_send_queue1_size", "1000");

		if (System.getProperty("valvadex.home") == null) {
			String home = JarUtil.getJarLocation(Simula.class);
			System.setProperty("valvadex.home", home);
		}

		// Waits for configuration before setting the session flag and creating SecurityMaster,
		// whose PCODE every pack carries.
		Configure.getInstance().waitForInit();
		Configure.TCP_SESSION_ALLOWED = true;

		SecurityMaster.getInstance();
		Logo.print();

		// XORs the process id, shifted up 32 bits, into the current time, so two processes started
		// in the same millisecond get different seeds.
		long seed = DateUtil.currentTime() ^ (((long) SysJMX.getProcessPID()) << 32);
		KeyGen.setSeed(seed);

		TcpRequestMgr.getInstance();
		// Blocks until the collector connection is up; only then do the transaction thread and the
		// send loop start.
		TcpSession.getInstance().waitForConnection();

		// Floors to the minute, e.g. 125000 ms becomes 120000, so sendStat runs once each time the
		// minute value changes.
		long last1m = System.currentTimeMillis() / 60000 * 60000;

		new Thread(txRun).start();

		while (true) {

			long now1m = System.currentTimeMillis() / 60000 * 60000;
			if (now1m != last1m) {
				// now1m is the end of the minute just finished, and sendStat uses it as
				// dataEndTime.
				sendStat(now1m);
				last1m = now1m;
			}

			sleepx();

			System.out.println(DateUtil.timestamp());

			// Takes the hit map gathered since the previous tick and stamps each pack with the
			// current 5-second boundary.
			IntKeyLinkedMap<HitMapPack1> hmap = resetHit();
			for (Enumeration<HitMapPack1> en = hmap.values(); en.hasMoreElements();) {
				HitMapPack1 p = en.nextElement();
				p.pcode = SecurityMaster.getInstance().PCODE;
				p.time = (DateUtil.currentTime() / 5000 * 5000);
				TcpRequestMgr.getInstance().add(0, true, p);

			}

			for (int i = 0; i < oids.length; i++) {
				Agent agent = agents.get(oids[i]);
				CounterPack1 pw = new CounterPack1();
				pw.time = (DateUtil.currentTime() / 5000 * 5000);
				pw.duration = 5;
				// Three slices of 1 or 2 each, so active_tx_count is 3 to 6.
				pw.active_tx_slice = new short[] { (short) rand(1, 3), (short) rand(1, 3), (short) rand(1, 3) };
				pw.active_tx_count = sum(pw.active_tx_slice);
				pw.tps = rand(1, 10);
				pw.resp_time = rand(0, 3000);
				pw.cpu = CpuSimula.getCpu(agent.oid, agent.kind, pw.time);

				pw.heap_max = pw.heap_tot = HeapSimula.getTot(agent.kind, agent.okind);
				pw.heap_use = HeapSimula.getUse(agent.oid, agent.kind, agent.okind, pw.time);
				pw.host_ip = agent.oid;
				pw.arrival_rate = pw.tps;

				// Apdex values follow from tps over the 5-second duration: tps 3 gives 15
				// services, and satisfied and tolerated are each 7 after 7.5 is truncated.
				pw.apdex_satisfied = (int) (pw.tps * 5f / 2);
				pw.apdex_tolerated = (int) (pw.tps * 5f / 2);
				pw.service_count = (int) (pw.tps * 5f);
				pw.apdex_total = pw.service_count;

				try {
					pw.pcode = SecurityMaster.getInstance().PCODE;
					pw.oid = agent.oid;
					pw.okind = agent.okind;

					TcpRequestMgr.getInstance().add(0, true, pw);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				// Name mappings are re-added on every tick, like the kind names below.
				ONAME.add(agent.oid, agent.oname);

				// Simulated user set for this agent; the pack carries its estimated count and its
				// serialized bits.
				HyperLogLog hll = UserSimula.getUser(agent.oid, agent.kind, pw.time);

				RealtimeUserPack1 pk = new RealtimeUserPack1();
				pk.time = pw.time;
				pk.cadinality = (int) hll.cardinality();
				pk.logbits = hll.getBytes();
				pk.pcode = SecurityMaster.getInstance().PCODE;
				pk.oid = agent.oid;
				pk.okind = agent.okind;

				TcpRequestMgr.getInstance().add(0, true, pk);

			}
			for (int i = 0; i < agentKind.length; i++) {
				OKIND_NAME.add(HashUtil.hash(agentKind[i]), agentKind[i]);
				// Pauses 1 ms at i = 0, 10, 20 and so on while the kind names are registered.
				if (i % 10 == 0) {
					ThreadUtil.sleep(1);
				}
			}
		}
	}

	/**
	 * Hashed text tables for agent names and kind names, built with the given byte codes and
	 * sizes.
	 */
	public static DataTextAgent.HashedData ONAME = new DataTextAgent.HashedData((byte) 13, 1000);
	public static DataTextAgent.HashedData OKIND_NAME = new DataTextAgent.HashedData((byte) 57, 1000);

	/**
	 * Empties statTx one agent at a time, turning each agent's service records into a one-minute
	 * pack covering now-60000 to now; okind is read from agents, which holds the same oids that
	 * txRun records.
	 */
	private static void sendStat(long now) {
		int[] oids = statTx.keyArray();
		for (int oid : oids) {
			IntKeyLinkedMap<TransactionRec> table = statTx.remove(oid);
			List<TransactionRec> out = new ArrayList<TransactionRec>(table.size() + 10);
			for (Enumeration<TransactionRec> en = table.values(); en.hasMoreElements();) {
				out.add(en.nextElement());
			}
			StatTransactionPack1 p = new StatTransactionPack1(PackEnum.STAT_TRANSACTION1_1M);
			p.dataStartTime = now - 60000L;
			p.dataEndTime = now;
			p.pcode = SecurityMaster.getInstance().PCODE;
			p.oid = oid;
			p.okind = agents.get(oid).okind;
			p.time = now;
			p.spec = ConfMTrace.mtrace_spec_hash;
			p.version = ConfStat.stat_service_version;
			p.setRecords(out);
			TcpRequestMgr.getInstance().add(0, false, p);
		}
	}

	/**
	 * Last 5-second boundary seen by sleepx; it is set at class load, so the first call returns at
	 * the next boundary after startup.
	 */
	static long last = DateUtil.currentTime() / 5000 * 5000;

	private static int sum(short[] s) {
		// Adds only the first three elements, so the array needs at least three.
		return s[0] + s[1] + s[2];
	}

	// waits until the next 5-second boundary
	private static void sleepx() {
		while (true) {
			// Polls every 100 ms, so the return can lag the real boundary by up to that much.
			long now = DateUtil.currentTime() / 5000 * 5000;
			if (now != last) {
				last = now;
				return;
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
	}

}
