/*
 * Holds one call target's counters and times and moves them to and from the stream as ten
 * decimals, in the same order both ways; StatHttpcPack writes and reads one per record.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Statistics of one outgoing call target over a stat interval; time_std is the sum of squares. */
public class HttpcRec {
	public int url;
	public int host;
	public int port;
	public int service;
	public int count_total;
	public int count_error;
	public long time_sum;
	public long time_std;
	public int time_min;
	public int time_max;

	/**
	 * Sets the three identifying keys in one call; service and the counters keep their values.
	 */
	public void setUrlHostPort(int url, int host, int port) {
		this.url = url;
		this.host = host;
		this.port = port;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(url).writeDecimal(host).writeDecimal(port).writeDecimal(service);
		out.writeDecimal(count_total).writeDecimal(count_error).writeDecimal(time_sum).writeDecimal(time_std);
		out.writeDecimal(time_min).writeDecimal(time_max);
	}

	/**
	 * Reads in write's exact order, since swapping two fields would shift every later value, and
	 * returns this so a record can be created and filled in one expression.
	 */
	public HttpcRec read(DataInputX in) {
		url = (int) in.readDecimal();
		host = (int) in.readDecimal();
		port = (int) in.readDecimal();
		service = (int) in.readDecimal();
		count_total = (int) in.readDecimal();
		count_error = (int) in.readDecimal();
		time_sum = in.readDecimal();
		time_std = in.readDecimal();
		time_min = (int) in.readDecimal();
		time_max = (int) in.readDecimal();
		return this;
	}
}
