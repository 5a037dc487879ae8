/*
 * Holds the summary of one transaction and serializes it field by field. Nothing on the wire marks
 * where a field ends, so write and read must list the same fields in the same order with the same
 * encoding. Most ints go as decimals, while txid, wclientId, mtid and the caller ids go as fixed
 * longs, and cipher and ipaddr go as fixed ints. The optional fields map comes last, behind a
 * presence flag.
 */
package valvadex.lang.service;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * The summary of one ended transaction, sent inside a ProfilePack. Hash fields name texts sent
 * through the text dictionary.
 */
public class TxRecord {
	public long txid;
	public int service;
	public String txName;
	public long endTime;
	public int elapsed;
	public long wclientId;
	public int cipher;
	public int userAgent;
	public int ipaddr;
	public int domain;
	public int referer;
	public int login;
	public String custid;
	public long mtid;
	public int mdepth;
	public long mcaller;
	public long mcallerStepId;
	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;
	public int mcaller_spec;
	public int mcaller_url;
	public int mthis_spec;
	public String originUrl;
	public int cpuTime;
	public long malloc;
	public int sqlCount;
	public int sqlTime;
	public int sqlFetchCount;
	public int sqlFetchTime;
	public int dbcTime;
	public int httpcCount;
	public int httpcTime;
	public int methodCount;
	public int methodTime;
	public long error;
	public byte errorLevel;
	public String error_class;
	public String error_message;
	public int status;
	public byte apdex;
	public MapValue fields;
	public String appctx;
	public int step_split_count;
	public boolean active;

	/**
	 * A new field must go in at the matching place in both write and read, using the matching pair
	 * of calls (decimal, long, int, byte or text), or every field after it is misread.
	 */
	public void write(DataOutputX out) {
		out.writeLong(txid).writeDecimal(service).writeText(txName).writeLong(endTime).writeDecimal(elapsed);
		out.writeLong(wclientId).writeInt(cipher).writeDecimal(userAgent).writeInt(ipaddr).writeDecimal(domain);
		out.writeDecimal(referer).writeDecimal(login).writeText(custid);
		out.writeLong(mtid).writeDecimal(mdepth).writeLong(mcaller).writeLong(mcallerStepId);
		out.writeLong(mcaller_pcode).writeDecimal(mcaller_okind).writeDecimal(mcaller_oid);
		out.writeDecimal(mcaller_spec).writeDecimal(mcaller_url).writeDecimal(mthis_spec).writeText(originUrl);
		// malloc is a long decimal and is read back without a cast, unlike the int counters around
		// it.
		out.writeDecimal(cpuTime).writeDecimal(malloc);
		out.writeDecimal(sqlCount).writeDecimal(sqlTime).writeDecimal(sqlFetchCount).writeDecimal(sqlFetchTime);
		out.writeDecimal(dbcTime).writeDecimal(httpcCount).writeDecimal(httpcTime);
		out.writeDecimal(methodCount).writeDecimal(methodTime);
		// error is written as a full long, while errorLevel and apdex each take one byte.
		out.writeLong(error).writeByte(errorLevel).writeText(error_class).writeText(error_message);
		out.writeDecimal(status).writeByte(apdex).writeText(appctx).writeDecimal(step_split_count);
		out.writeBoolean(active);
		// The flag lets read tell a null map from an empty one: null writes only false, and an
		// empty map writes true followed by the map.
		out.writeBoolean(fields != null);
		if (fields != null)
			out.writeValue(fields);
	}

	/**
	 * Fills this instance in place and returns it, so new TxRecord().read(in) yields one record.
	 * Each int decimal is narrowed by a cast, so a value beyond int range wraps.
	 */
	public TxRecord read(DataInputX in) {
		txid = in.readLong();
		service = (int) in.readDecimal();
		txName = in.readText();
		endTime = in.readLong();
		elapsed = (int) in.readDecimal();
		wclientId = in.readLong();
		cipher = in.readInt();
		userAgent = (int) in.readDecimal();
		ipaddr = in.readInt();
		domain = (int) in.readDecimal();
		referer = (int) in.readDecimal();
		login = (int) in.readDecimal();
		custid = in.readText();
		mtid = in.readLong();
		mdepth = (int) in.readDecimal();
		mcaller = in.readLong();
		mcallerStepId = in.readLong();
		mcaller_pcode = in.readLong();
		mcaller_okind = (int) in.readDecimal();
		mcaller_oid = (int) in.readDecimal();
		mcaller_spec = (int) in.readDecimal();
		mcaller_url = (int) in.readDecimal();
		mthis_spec = (int) in.readDecimal();
		originUrl = in.readText();
		cpuTime = (int) in.readDecimal();
		malloc = in.readDecimal();
		sqlCount = (int) in.readDecimal();
		sqlTime = (int) in.readDecimal();
		sqlFetchCount = (int) in.readDecimal();
		sqlFetchTime = (int) in.readDecimal();
		dbcTime = (int) in.readDecimal();
		httpcCount = (int) in.readDecimal();
		httpcTime = (int) in.readDecimal();
		methodCount = (int) in.readDecimal();
		methodTime = (int) in.readDecimal();
		error = in.readLong();
		errorLevel = in.readByte();
		error_class = in.readText();
		error_message = in.readText();
		status = (int) in.readDecimal();
		apdex = in.readByte();
		appctx = in.readText();
		step_split_count = (int) in.readDecimal();
		active = in.readBoolean();
		// A value is read only when the flag is true, and it must be a MapValue or the cast throws
		// ClassCastException.
		if (in.readBoolean())
			fields = (MapValue) in.readValue();
		return this;
	}
}
