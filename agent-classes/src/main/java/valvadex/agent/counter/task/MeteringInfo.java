/*
 * Sends a "metering" TagCountPack with the host UUID, IP, optional cloud platform and the counter
 * pack's metering value. It sends on the first process call and then at most once per five-minute
 * unit, and only when metering_tagcount_enabled is set. The host UUID is read from the DMI file
 * once and cached; missing or unreadable files skip the send.
 */
package valvadex.agent.counter.task;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;

public class MeteringInfo implements ICounterTask {

	private static Configure conf = Configure.getInstance();
	private ParamPack info = AgentInfo.info;
	
	private static final String hostUUIDFileName= "/sys/class/dmi/id/product_uuid";
	private boolean first_connected = true;
	/**
	 * Five-minute unit at construction. process sends again only when the unit moves past this
	 * one.
	 */
	private long lastTime = DateUtil.getFiveMinUnit(DateUtil.currentTime());

	private String hostUUID;
	private String csp; 

	/**
	 * These counters are static, so every instance shares the limit of ten log lines each for a
	 * missing and for an unreadable UUID file.
	 */
	private static int findAttempts = 10;
	private static int readAttempts = 10;
	
	public void process(CounterPack1 p) {
		if (!conf.metering_tagcount_enabled)
			return;

		// The first call sends without waiting for a new five-minute unit.
		if (first_connected) {
			first_connected = false;
			doProcess(p);
		} else {
			long now = DateUtil.getFiveMinUnit(DateUtil.currentTime());
			if(lastTime >= now)
				return;

			lastTime = now;
			doProcess(p);
		}
	}

	public void doProcess(CounterPack1 p) {
		String host_uuid = getHostUUID(hostUUIDFileName);
		
		// No pack is sent without a non-empty host UUID.
		if(host_uuid==null) {
			return;
		}
		if(host_uuid.length()==0) {
			return;
		}
			
		TagCountPack pk = new TagCountPack();
		pk.category = "metering";
		// Rounds down to a five-minute boundary, for example 700,000 ms becomes 600,000.
		pk.time = DateUtil.now() / 300000L * 300000L;

		pk.putTag("otype", 1L);
		pk.putTag("subtype", 1L);
		pk.putTag("ip", p.host_ip);
		pk.putTag("_no_5m_hour_", "");

		pk.putTag("host_uuid", host_uuid);
		
		String csp = getCsp();
		if (csp != null) {
			pk.putTag("csp", csp);
		}

		pk.put("mcore", p.metering);

		DataPackSender.send(pk);
		
		if (conf.debug_metering_tagcount_enabled) {
			Logger.println("metering", pk.toString());
		}	
	}

	/**
	 * Returns the cached UUID when present, so the file is read at most once after a success. A
	 * missing, unreadable or empty file returns null, and the next call tries again.
	 */
	private String getHostUUID(String fileName) {
		String hostUUID;
		try {
			hostUUID = getHostUUIDValue();
			if(hostUUID!=null) 
				return hostUUID;		

			File file = new File(fileName);
			if(!file.exists()) {
				if (findAttempts-- > 0) {
					Logger.println("metering", "cannot find " + fileName);
				}
				return null;		
			}
			if(!file.canRead()) {
				if (readAttempts-- > 0) {
					Logger.println("metering", "cannot read " + fileName);
				}
				return null;		
			}
			
			byte[] b = FileUtil.readAll(file);
			// On an empty read hostUUID keeps the null from getHostUUIDValue, and the check below
			// returns null.
			if(b != null && b.length > 0) {
				hostUUID = new String(b);
			}else { 
				Logger.println("metering", "failed to read " + fileName);
			}

			if(hostUUID==null) {
				return null;
			}

			// Trimmed before caching, so a trailing newline from the file is not sent.
			this.hostUUID = hostUUID.trim(); 
		
			return this.hostUUID;
		} catch (Throwable t) {
			Logger.println("metering", 10, t);
		}

		return null;
	}
	
	public String getHostUUIDValue(){
		return this.hostUUID;
	}
	
	/**
	 * AgentInfo.info may still be null when this object is built, so the field is filled in here
	 * the first time it is non-null.
	 */
	private String getCsp() {
		if (info == null) {
			info = AgentInfo.info;
		}

		if (info != null) {
			String csp = info.getText("CLOUD_PLATFORM");
			if (csp != null) {
				this.csp = csp;
				return this.csp;
			}
		}
		
		return null;
	}
}
