/*
 * Round-trips pack types through DataOutputX and DataInputX. filledPacks builds one populated
 * instance of each of twelve pack classes with the same header values. The tests require that
 * reading the bytes and writing again gives the same bytes, with and without 16-byte padding. They
 * also check that every static short in PackEnum creates a pack of that code, that a zip pack
 * stores records plain or GZIP-compressed depending on size, and that an unknown type code is
 * refused.
 */
package valvadex.lang.pack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.IntIntMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

public class PackRoundTripTest {

	/**
	 * Builds new instances on every call, so a test can change them freely. The header fields get
	 * edge values such as the largest long pcode and a negative oid.
	 */
	private static AbstractPack[] filledPacks() {
		ParamPack param = new ParamPack();
		param.id = 9;
		param.requestId = 77;
		param.put("name", "x").put("n", 5).put("list", new ListValue().add("a"));
		param.reponse();

		EventPack event = new EventPack();
		event.title = "T";
		event.level = 30;
		event.message = "m";
		event.attr.put("k", "v");

		TextPack text = new TextPack();
		text.records.add(new TextPack.TextRec((byte) 1, 11, "/svc"));
		// A text record of type 19 carries a SqlParam instead of a string, so both record forms
		// are written.
		text.records.add(new TextPack.TextRec((byte) 19, 12, new TextPack.SqlParam(3, new byte[] { 1 }, new byte[] { 2, 3 })));

		TagCountPack tag = new TagCountPack();
		tag.category = "c";
		tag.putTag("host", "h");
		tag.put("f", 1.5f);
		tag.add("n", 2L);

		LogSinkPack log = new LogSinkPack();
		log.category = "AppLog";
		log.content = "line";
		log.line = 123456789012L;
		log.tags.put("file", "a.log");

		CounterPack1 cp = new CounterPack1();
		cp.tps = 2.5f;
		cp.service_count = 10;
		cp.active_tx_slice = new short[] { 1, 2, 3 };
		// Each map field of CounterPack1 gets one entry, with keys such as -1, a PKIND long
		// shifted past 32 bits, and a POID with a negative part.
		cp.txcaller_oid_meter = new IntKeyLinkedMap<CounterPack1.TxMeter>();
		cp.txcaller_oid_meter.put(5, new CounterPack1.TxMeter());
		cp.txcaller_group_meter = new LinkedMap<PKIND, CounterPack1.TxMeter>();
		cp.txcaller_group_meter.put(new PKIND(1L << 40, 7), new CounterPack1.TxMeter());
		cp.txcaller_poid_meter = new LinkedMap<POID, CounterPack1.TxMeter>();
		cp.txcaller_poid_meter.put(new POID(3, -4), new CounterPack1.TxMeter());
		cp.txcaller_unknown = new CounterPack1.TxMeter();
		cp.txcaller_unknown.acts = new short[] { 4 };
		cp.sql_meter = new IntKeyLinkedMap<CounterPack1.SqlMeter>();
		cp.sql_meter.put(-1, new CounterPack1.SqlMeter());
		cp.httpc_meter = new IntKeyLinkedMap<CounterPack1.HttpcMeter>();
		cp.httpc_meter.put(2, new CounterPack1.HttpcMeter());
		cp.db_num_idle = new IntIntMap(10, 1f);
		cp.db_num_idle.add(8, 3);
		cp.netstat = new NETSTAT();
		cp.netstat.tim_w = 4;
		cp.extra = new MapValue().put("drop", 1);

		HitMapPack1 hit = new HitMapPack1();
		hit.add(150, true);
		hit.add(999999, false);

		HitViewRec rec = new HitViewRec();
		rec.add(250);
		HitViewPack view = new HitViewPack();
		view.put(1, rec);

		RealtimeUserPack1 user = new RealtimeUserPack1();
		user.cadinality = 3;
		user.logbits = new byte[] { 9, 8 };

		ActiveStackPack1 stack = new ActiveStackPack1();
		stack.callstack = new int[] { 1, -2 };
		stack.perfx_included = true;
		stack.malloc = 1L << 35;

		ZipPack zip = new ZipPack();
		zip.recordCount = 1;
		// The zip pack's records are simply the bytes of the event pack, with a count of one.
		zip.records = DataOutputX.toBytes(event);

		AgentPropertyPack prop = new AgentPropertyPack();
		prop.put("k", "v");

		AbstractPack[] packs = { param, event, text, tag, log, cp, hit, view, user, stack, zip, prop };
		for (AbstractPack p : packs) {
			// Common header fields are set on all twelve packs, so the shared AbstractPack header
			// is compared for every type.
			p.pcode = Long.MAX_VALUE;
			p.oid = -5;
			p.okind = 6;
			p.onode = 7;
			p.time = 1700000000000L;
		}
		return packs;
	}

	/** Every pack reads back from its own bytes to the same bytes, also when padded for block encryption. */
	@Test
	public void packsRoundTrip() {
		for (AbstractPack p : filledPacks()) {
			byte[] b = DataOutputX.toBytes(p);
			Pack q = new DataInputX(b).readPack();
			assertEquals(p.getClass(), q.getClass());
			// Byte equality after a second write compares all fields at once, without needing an
			// equals method per class.
			assertArrayEquals(p.getClass().getName(), b, DataOutputX.toBytes(q));

			// Padding to a multiple of 16 must not disturb the read: the padded bytes decode to
			// the same bytes as the unpadded ones.
			byte[] padded = DataOutputX.toBytes(p, 16);
			assertEquals(0, padded.length % 16);
			assertArrayEquals(b, DataOutputX.toBytes(new DataInputX(padded).readPack()));
		}
		ParamPack reply = (ParamPack) new DataInputX(DataOutputX.toBytes(filledPacks()[0])).readPack();
		assertEquals(77, reply.requestId);
		assertTrue(reply.response);
		assertEquals(5, reply.getInt("n"));
	}

	/** Every code of the registry creates a pack of that code, which round-trips empty. */
	@Test
	public void registryCodes() throws Exception {
		// Reflection takes the static short fields of PackEnum as the codes and skips every other
		// field.
		for (Field f : PackEnum.class.getFields()) {
			if (f.getType() != short.class || !Modifier.isStatic(f.getModifiers()))
				continue;
			short code = f.getShort(null);
			Pack p = PackEnum.create(code);
			assertNotNull(f.getName(), p);
			// Each created pack must report the code it was made from, so no code maps to the
			// wrong class.
			assertEquals(f.getName(), code, p.getPackType());
			byte[] b = DataOutputX.toBytes(p);
			assertArrayEquals(f.getName(), b, DataOutputX.toBytes(new DataInputX(b).readPack()));
		}
	}

	/** A zip pack carries several packs one after another, plain below zipMinSize and GZIP-compressed from it on. */
	@Test
	public void zipPackHoldsRecords() throws Exception {
		AbstractPack[] packs = filledPacks();
		DataOutputX out = new DataOutputX();
		for (AbstractPack p : packs)
			out.write(DataOutputX.toBytes(p));
		byte[] records = out.toByteArray();
		// There are two thresholds. One byte above the record length keeps the records plain,
		// giving status 0. Exactly the record length turns compression on, giving status 1.
		for (int min : new int[] { records.length + 1, records.length }) {
			LogSinkZipPack z = new LogSinkZipPack();
			z.reset(packs.length, records, min);
			z = (LogSinkZipPack) new DataInputX(DataOutputX.toBytes(z)).readPack();
			assertEquals(packs.length, z.recordCount);
			byte[] raw = z.records;
			// After reading back, status 1 means the records are GZIP data and must be inflated
			// before any pack can be read from them.
			if (z.status == 1) {
				raw = FileUtil.readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
			}
			assertEquals(min > records.length ? 0 : 1, z.status);
			DataInputX in = new DataInputX(raw);
			for (int i = 0; i < z.recordCount; i++)
				assertEquals(packs[i].getClass(), in.readPack().getClass());
			assertEquals(0, in.available());
		}
	}

	@Test
	public void unknownTypeIsRefused() {
		// Type code 0x7FFF, which is 32767, is followed by a decimal zero. The error's cause is
		// expected to name the code.
		byte[] b = new DataOutputX().writeShort(0x7FFF).writeDecimal(0).toByteArray();
		try {
			new DataInputX(b).readPack();
			fail();
		} catch (DataIOException e) {
			assertTrue(e.getCause().getMessage().contains("32767"));
		}
	}
}
