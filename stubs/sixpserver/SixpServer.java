// Stand-in for the Sixp market-data server, for trying and testing the client library.
// It is not the real server: it speaks the protocol as the client reads and writes it
// (see the README) and serves the users, tickets, tables and news of a small data file.
//
// Start: java stubs/sixpserver/SixpServer.java <port> <data file>
// Settings (-D): sixp.version (protocol version in Welcome, default 1), sixp.ping (seconds between
// pings, 0 for none, default 10), sixp.compress (table rows above this many bytes go out deflated,
// default 2000).
// Console commands: set <table> <key> <field>=<value>[|<field>=<value>...], delete <table> <key>,
// clear <table>, logout <user> <code> <text>, drop, hold, release, quit.
package sixpserver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class SixpServer {
	static final long EPOCH = Instant.parse("2012-01-01T00:00:00Z").toEpochMilli();
	static final String[] TYPES = { "Bool", null, "UInt16", "UInt32", null, null, "Double", "String", "Timestamp",
			"DictionaryStringList", "Link", "Time", "Date", "DictionaryString", "Blob" };
	static final int CHUNK = 1000;

	static class Field {
		String name;
		int type;
		boolean key, hidden;
	}

	static class Table {
		String prl;
		boolean change;
		List<Field> fields = new ArrayList<>();
		LinkedHashMap<Long, String[]> rows = new LinkedHashMap<>();
		long nextId = 1;

		int index(String name) {
			for (int i = 0; i < fields.size(); i++)
				if (fields.get(i).name.equals(name))
					return i;
			throw new IllegalArgumentException("No field " + name + " in " + prl);
		}

		String keyOf(String[] row) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < fields.size(); i++)
				if (fields.get(i).key)
					sb.append(sb.length() > 0 ? "/" : "").append(row[i] == null ? "<NULL>" : row[i]);
			return sb.toString();
		}

		Long find(String key) {
			for (Map.Entry<Long, String[]> e : rows.entrySet())
				if (keyOf(e.getValue()).equals(key))
					return e.getKey();
			return null;
		}
	}

	static class Subscription {
		Conn conn;
		int reqId;
		Map<String, Long> dict;
		long lastRecId = -1;
	}

	// Encodes values as the client's EncodingBuffer reads them
	static class Enc {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		Enc raw(int b) {
			out.write(b);
			return this;
		}

		Enc bytes(byte[] b) {
			out.write(b, 0, b.length);
			return this;
		}

		Enc u(long v) {
			return num(v, false);
		}

		Enc i(long v) {
			return num(v, true);
		}

		// lengths 1-5: marker bit and the low bits in the first byte; 6-9: a prefix byte
		private Enc num(long v, boolean signed) {
			int[] bits = { 7, 14, 21, 28, 35, 40, 48, 56, 63 };
			int len = 9;
			for (int n = 0; n < bits.length; n++) {
				long max = signed ? (1L << (bits[n] - 1)) - 1 : (1L << bits[n]) - 1;
				long min = signed ? -(1L << (bits[n] - 1)) : 0;
				if (v >= min && v <= max) {
					len = n + 1;
					break;
				}
			}
			if (len <= 5) {
				int low = 8 - len;
				raw((0x100 >> len) | (int) (v & ((1 << low) - 1)));
				for (int k = 0; k < len - 1; k++)
					raw((int) (v >> (low + 8 * k)) & 0xFF);
			} else {
				raw(len - 5);
				for (int k = 0; k < len - 1; k++)
					raw((int) (v >> (8 * k)) & (k == 7 ? 0x7F : 0xFF));
			}
			return this;
		}

		Enc s(String v) {
			byte[] b = v.getBytes(StandardCharsets.UTF_8);
			return u(b.length).bytes(b);
		}

		Enc dict(Map<String, Long> dict, String v) {
			Long key = dict.get(v);
			if (key != null)
				return u(key);
			key = (long) dict.size() + 1;
			dict.put(v, key);
			return u(0).u(key).s(v);
		}

		byte[] get() {
			return out.toByteArray();
		}
	}

	class Conn implements Runnable {
		Socket socket;
		OutputStream os;
		String user;
		int nextMid;
		long pingSent;
		long lastRoundTrip;

		Conn(Socket s) throws IOException {
			socket = s;
			os = s.getOutputStream();
		}

		synchronized void send(int cmd, byte[] payload, String what) {
			try {
				if (payload.length <= CHUNK) {
					os.write(header(0xC0, cmd, payload.length, -1));
					os.write(payload);
				} else {
					int mid = nextMid++ & 0x7F;
					for (int pos = 0; pos < payload.length; pos += CHUNK) {
						int n = Math.min(CHUNK, payload.length - pos);
						int flags = (pos == 0 ? 0x80 : 0) | (pos + n >= payload.length ? 0x40 : 0);
						os.write(header(flags, cmd, n, mid));
						os.write(payload, pos, n);
					}
				}
				os.flush();
				log("-> " + what + " (" + payload.length + " bytes" + (payload.length > CHUNK ? " in chunks" : "") + ")");
			} catch (IOException e) {
				log("-> " + what + " failed: " + e.getMessage());
			}
		}

		byte[] header(int flags, int cmd, int len, int mid) {
			Enc h = new Enc().raw(flags | cmd | (len > 255 ? 0x20 : 0)).raw(len & 0xFF);
			if (len > 255)
				h.raw(len >> 8);
			if (mid >= 0)
				h.raw(mid | 0x80);
			return h.get();
		}

		public void run() {
			Map<Integer, ByteArrayOutputStream> parts = new HashMap<>();
			try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
				while (true) {
					int flags = in.readUnsignedByte();
					if (flags == 0xFF)
						continue;
					int cmd = flags & 0x0F;
					if (cmd == 15)
						cmd = in.readUnsignedByte() & 0x0F;
					int len = in.readUnsignedByte();
					if ((flags & 0x20) != 0)
						len |= in.readUnsignedByte() << 8;
					int mid = (flags & 0xC0) == 0xC0 ? -1 : in.readUnsignedByte() & 0x7F;
					byte[] data = new byte[len];
					in.readFully(data);
					if (mid >= 0) {
						parts.computeIfAbsent(mid, k -> new ByteArrayOutputStream()).write(data);
						if ((flags & 0x40) == 0)
							continue;
						data = parts.remove(mid).toByteArray();
					}
					handle(this, cmd, new Dec(data));
				}
			} catch (IOException e) {
				log("connection closed " + socket.getRemoteSocketAddress());
			} finally {
				close();
			}
		}

		void close() {
			conns.remove(this);
			synchronized (SixpServer.this) {
				for (List<Subscription> l : subscriptions.values())
					l.removeIf(s -> s.conn == this);
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	// Decodes what the client's EncodingBuffer writes
	static class Dec {
		byte[] b;
		int p;

		Dec(byte[] b) {
			this.b = b;
		}

		boolean eof() {
			return p >= b.length;
		}

		long u() {
			int f = b[p] & 0xFF;
			if (f == 0 || f == 5) {
				p++;
				return 0;
			}
			int len = (f & 0x80) != 0 ? 1 : (f & 0x40) != 0 ? 2 : (f & 0x20) != 0 ? 3 : (f & 0x10) != 0 ? 4
					: (f & 0x08) != 0 ? 5 : (f & 7) + 5;
			long v = 0;
			if (len <= 5) {
				int low = 8 - len;
				v = f & ((1 << low) - 1);
				for (int k = 1; k < len; k++)
					v |= (long) (b[p + k] & 0xFF) << (low + 8 * (k - 1));
			} else {
				for (int k = 1; k < len; k++)
					v |= (long) (b[p + k] & 0xFF) << (8 * (k - 1));
			}
			p += len;
			return v;
		}

		String s() {
			int len = (int) u();
			String v = new String(b, p, len, StandardCharsets.UTF_8);
			p += len;
			return v;
		}
	}

	final int version, pingInterval, compressAbove;
	final Map<String, String> users = new HashMap<>();
	final Map<String, String> tickets = new HashMap<>();
	final Map<String, Path> news = new HashMap<>();
	final Map<String, Table> tables = new LinkedHashMap<>();
	final Map<Table, List<Subscription>> subscriptions = new HashMap<>();
	final List<Conn> conns = new CopyOnWriteArrayList<>();
	final List<ServerSocket> listeners = new ArrayList<>();
	final List<Runnable> held = new ArrayList<>();
	boolean holding;
	int port;
	int pingId;
	final long refTime = (System.currentTimeMillis() - EPOCH) / 60000 * 60000;

	public SixpServer(int port, Path dataFile, int version, int pingInterval, int compressAbove) throws IOException {
		this.port = port;
		this.version = version;
		this.pingInterval = pingInterval;
		this.compressAbove = compressAbove;
		load(dataFile);
	}

	void load(Path file) throws IOException {
		Table t = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] w = line.split("\\s+", 2);
			String rest = w.length > 1 ? w[1] : "";
			switch (w[0]) {
			case "user":
				users.put(rest.split("\\s+")[0], rest.split("\\s+")[1]);
				break;
			case "ticket":
				tickets.put(rest.split("\\s+")[0], rest.split("\\s+")[1]);
				break;
			case "news":
				news.put(rest.split("\\s+")[0], file.resolveSibling(rest.split("\\s+")[1]));
				break;
			case "table":
				t = new Table();
				t.prl = rest.split("\\s+")[0];
				t.change = rest.endsWith(" change");
				tables.put(t.prl, t);
				subscriptions.put(t, new ArrayList<>());
				break;
			case "fields":
				for (String spec : rest.split("\\|")) {
					String[] p = spec.trim().split(":");
					Field f = new Field();
					f.name = p[0];
					f.type = java.util.Arrays.asList(TYPES).indexOf(p[1]);
					if (f.type < 0)
						throw new IOException("Unknown field type " + p[1]);
					f.key = List.of(p).contains("key");
					f.hidden = List.of(p).contains("hidden");
					t.fields.add(f);
				}
				break;
			case "row":
				String[] v = new String[t.fields.size()];
				String[] p = rest.split("\\|", -1);
				for (int i = 0; i < v.length && i < p.length; i++)
					v[i] = p[i].trim().isEmpty() ? null : p[i].trim();
				t.rows.put(t.nextId++, v);
				break;
			default:
				throw new IOException("Unknown line in data file: " + line);
			}
		}
	}

	public void start() throws IOException {
		ServerSocket v4 = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		port = v4.getLocalPort();
		listeners.add(v4);
		try {
			listeners.add(new ServerSocket(port, 50, InetAddress.getByName("::1")));
		} catch (IOException e) {
			log("no IPv6 loopback: " + e.getMessage());
		}
		for (ServerSocket ss : listeners)
			daemon(() -> {
				while (!ss.isClosed()) {
					try {
						Conn c = new Conn(ss.accept());
						conns.add(c);
						log("connection from " + c.socket.getRemoteSocketAddress());
						daemon(c);
					} catch (IOException e) {
					}
				}
			});
		if (pingInterval > 0)
			daemon(() -> {
				while (!listeners.get(0).isClosed()) {
					try {
						Thread.sleep(pingInterval * 1000L);
					} catch (InterruptedException e) {
						return;
					}
					ping();
				}
			});
		log("listening on port " + port);
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return port;
	}

	public void stop() {
		for (ServerSocket ss : listeners)
			try {
				ss.close();
			} catch (IOException e) {
			}
		dropAll();
	}

	static void log(String s) {
		System.out.println("[sixp-server] " + s);
	}

	// ---------------------------------------------------------------- commands from the client

	void handle(Conn c, int cmd, Dec d) {
		switch (cmd) {
		case 5: // Hello
			String hello = new String(d.b, StandardCharsets.US_ASCII);
			log("<- Hello " + hello.trim());
			c.send(11, new Enc().s("SIXPV2").u(version).get(), "Welcome version " + version);
			break;
		case 0: // Login
			login(c, d);
			break;
		case 2: { // Get
			int id = (int) d.u();
			String prl = d.s();
			int format = (int) d.u();
			log("<- Get " + id + " " + prl + " format " + format);
			answer(() -> get(c, id, prl, format));
			break;
		}
		case 3: { // Subscribe
			int id = (int) d.u();
			String prl = d.s();
			log("<- Subscribe " + id + " " + prl);
			answer(() -> subscribe(c, id, prl));
			break;
		}
		case 4: { // Unsubscribe
			int id = (int) d.u();
			log("<- Unsubscribe " + id);
			synchronized (this) {
				for (List<Subscription> l : subscriptions.values())
					l.removeIf(s -> s.conn == c && s.reqId == id);
			}
			c.send(4, new Enc().u(id).get(), "UnsubscribeResponse " + id);
			break;
		}
		case 6: // PingResponse
			c.lastRoundTrip = System.currentTimeMillis() - c.pingSent;
			log("<- PingResponse " + d.u() + " after " + c.lastRoundTrip + " ms");
			break;
		default:
			log("<- unknown command " + cmd);
		}
	}

	void answer(Runnable r) {
		synchronized (held) {
			if (holding) {
				held.add(r);
				return;
			}
		}
		r.run();
	}

	void login(Conn c, Dec d) {
		int id = (int) d.u();
		d.u();
		String name = d.s(), hash = d.s(), host = d.s(), wid = d.s();
		String app = d.s(), api = d.s();
		log("<- Login " + id + " from " + host + " application '" + app + "' api '" + api + "'");
		int type;
		String user;
		if (hash.isEmpty()) {
			type = 2;
			user = tickets.get(name);
			if (user == null) {
				c.send(0, new Enc().u(id).u(407).s("Invalid ticket").get(), "LoginResponse 407");
				return;
			}
		} else {
			type = wid.isEmpty() ? 1 : 3;
			user = name;
			String pw = users.get(name);
			if (pw == null || !sha1(pw).equals(hash)) {
				c.send(0, new Enc().u(id).u(401).s("Unknown user or wrong password").get(), "LoginResponse 401");
				return;
			}
		}
		c.user = user;
		long expiry = System.currentTimeMillis() + 86400000L - EPOCH;
		c.send(0, new Enc().u(id).u(0).u(version).i(expiry).u(type).get(), "LoginResponse ok user " + user + " type " + type);
		c.send(6, new Enc().i(refTime).get(), "Reset " + refTime);
	}

	static String sha1(String s) {
		try {
			return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	void error(Conn c, int cmd, int id, int code, String text) {
		c.send(cmd, new Enc().u(id).u(code).s(text).get(), "error " + code + " " + text);
	}

	synchronized void get(Conn c, int id, String prl, int format) {
		if (c.user == null) {
			error(c, 2, id, 401, "Not logged in");
		} else if (prl.endsWith("#fs")) {
			Table t = tables.get(prl.substring(0, prl.length() - 3));
			if (t == null) {
				error(c, 2, id, 404, "Not found: " + prl);
				return;
			}
			Enc e = new Enc().u(id).u(0).raw(0);
			for (Field f : t.fields)
				e.s(f.name).raw((f.hidden ? 0x80 : 0) | (f.key ? 0x40 : 0) | f.type).u(length(f.type));
			c.send(2, e.get(), "GetResponse " + id + " field set of " + t.prl);
		} else if (format == 1) {
			Table t = tables.get(prl);
			if (t == null)
				error(c, 2, id, 404, "Not found: " + prl);
			else
				c.send(2, table(new Enc().u(id).u(0), t, new HashMap<>()), "GetResponse " + id + " table " + prl);
		} else {
			Path file = news.get(prl);
			if (file == null) {
				error(c, 2, id, 404, "Not found: " + prl);
				return;
			}
			try {
				byte[] doc = Files.readAllBytes(file);
				if (format == 8)
					doc = json(doc);
				byte[] z = deflate(doc);
				c.send(2, new Enc().u(id).u(0).u(z.length).bytes(z).get(), "GetResponse " + id + " text " + prl);
			} catch (Exception e) {
				error(c, 2, id, 500, e.getMessage());
			}
		}
	}

	static int length(int type) {
		return type == 7 || type == 10 || type == 13 ? 32 : type == 9 ? 64 : type == 0 ? 1 : 8;
	}

	static byte[] json(byte[] xml) throws Exception {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		var xp = XPathFactory.newInstance().newXPath();
		String head = xp.evaluate("/NewsML/NewsItem/NewsComponent/NewsLines/HeadLine", d);
		String body = xp.evaluate("/NewsML/NewsItem/NewsComponent/ContentItem/DataContent/body/body.content", d).trim();
		return ("{\"headline\": \"" + esc(head) + "\", \"body\": \"" + esc(body) + "\"}").getBytes(StandardCharsets.UTF_8);
	}

	static String esc(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
	}

	static byte[] deflate(byte[] data) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(bo)) {
			z.write(data);
		}
		return bo.toByteArray();
	}

	// The whole table: flags, reference time, count, then the records with their id as a delta
	byte[] table(Enc head, Table t, Map<String, Long> dict) {
		Enc body = new Enc().i(refTime).u(t.rows.size());
		long prevId = 0;
		String[] prev = null;
		for (Map.Entry<Long, String[]> e : t.rows.entrySet()) {
			String[] row = e.getValue();
			List<Integer> idx = new ArrayList<>();
			for (int i = 0; i < row.length; i++)
				if (t.change && prev != null ? !java.util.Objects.equals(row[i], prev[i]) : row[i] != null)
					idx.add(i);
			body.i(e.getKey() - prevId).u(idx.size());
			for (int i : idx)
				value(body.u(i), t.fields.get(i).type, row[i], dict);
			prevId = e.getKey();
			prev = row;
		}
		byte[] rows = body.get();
		int flags = t.change ? 0x80 : 0;
		try {
			if (rows.length > compressAbove) {
				flags |= 0x40;
				log("deflating " + rows.length + " bytes of rows");
				rows = deflate(rows);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return head.raw(flags).bytes(rows).get();
	}

	void value(Enc e, int type, String v, Map<String, Long> dict) {
		if (v == null) {
			e.raw(0);
			return;
		}
		switch (type) {
		case 0:
			e.u(v.equalsIgnoreCase("true") || v.equals("1") ? 1 : 0);
			break;
		case 2:
		case 3:
			e.u(Long.parseLong(v));
			break;
		case 6:
			BigDecimal d = new BigDecimal(v);
			e.i(d.unscaledValue().longValueExact()).i(-d.scale());
			break;
		case 7:
		case 10:
			e.s(v);
			break;
		case 8:
			e.i(Instant.parse(v).toEpochMilli() - EPOCH - refTime);
			break;
		case 9:
			String[] items = v.split(",");
			e.u(items.length);
			for (String s : items)
				e.dict(dict, s.trim());
			break;
		case 11:
			e.i(LocalTime.parse(v).toNanoOfDay() / 1000000);
			break;
		case 12:
			e.i(LocalDate.parse(v).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() - EPOCH);
			break;
		case 13:
			e.dict(dict, v);
			break;
		case 14:
			byte[] b = HexFormat.of().parseHex(v);
			e.u(b.length).bytes(b);
			break;
		}
	}

	synchronized void subscribe(Conn c, int id, String prl) {
		Table t = tables.get(prl);
		if (c.user == null) {
			error(c, 3, id, 401, "Not logged in");
		} else if (t == null) {
			error(c, 3, id, 404, "Not found: " + prl);
		} else {
			Subscription s = new Subscription();
			s.conn = c;
			s.reqId = id;
			s.dict = new HashMap<>();
			subscriptions.get(t).add(s);
			c.send(3, table(new Enc().u(id).u(0), t, s.dict), "SubscribeResponse " + id + " table " + prl);
		}
	}

	// ---------------------------------------------------------------- changes to the data

	Table table(String prl) {
		Table t = tables.get(prl);
		if (t == null)
			throw new IllegalArgumentException("No table " + prl);
		return t;
	}

	/** Sets fields of the record with this key (key field values joined by '/'): New when the key is new, else Change. */
	public synchronized void set(String prl, String key, Map<String, String> values) {
		Table t = table(prl);
		Long id = t.find(key);
		int type = 1;
		List<Integer> changed = new ArrayList<>();
		if (id == null) {
			type = 0;
			id = t.nextId++;
			String[] row = new String[t.fields.size()];
			String[] k = key.split("/");
			int n = 0;
			for (int i = 0; i < row.length; i++)
				if (t.fields.get(i).key)
					row[i] = k[n++];
			t.rows.put(id, row);
		}
		String[] row = t.rows.get(id);
		for (Map.Entry<String, String> e : values.entrySet()) {
			int i = t.index(e.getKey());
			row[i] = e.getValue().isEmpty() ? null : e.getValue();
			changed.add(i);
		}
		if (type == 0) {
			changed.clear();
			for (int i = 0; i < row.length; i++)
				if (row[i] != null)
					changed.add(i);
		}
		update(t, id, type, changed);
	}

	public synchronized void delete(String prl, String key) {
		Table t = table(prl);
		Long id = t.find(key);
		if (id == null)
			throw new IllegalArgumentException("No record " + key + " in " + prl);
		update(t, id, 2, new ArrayList<>());
		t.rows.remove(id);
	}

	public synchronized void clear(String prl) {
		Table t = table(prl);
		t.rows.clear();
		for (Subscription s : subscriptions.get(t))
			s.conn.send(8, new Enc().u(s.reqId).get(), "Clear " + s.reqId);
	}

	// One Update message a subscriber: record id (null when the same as the last), flags, fields
	void update(Table t, long id, int type, List<Integer> fields) {
		String[] row = t.rows.get(id);
		for (Subscription s : subscriptions.get(t)) {
			Enc e = new Enc().u(s.reqId);
			if (s.lastRecId == id)
				e.raw(0);
			else
				e.u(id);
			s.lastRecId = id;
			int n = fields.size();
			if (n > 31)
				e.raw(0x80 | (type << 5) | (n >> 8)).raw(n & 0xFF);
			else
				e.raw((type << 5) | n);
			for (int i : fields)
				value(e.u(i), t.fields.get(i).type, row[i], s.dict);
			s.conn.send(7, e.get(), "Update " + s.reqId + " " + new String[] { "New", "Change", "Delete" }[type] + " record " + id);
		}
	}

	/** Logs the user out: Disconnected with the code and text, then the connection is closed. */
	public void logout(String user, long code, String text) {
		for (Conn c : conns)
			if (user.equals(c.user)) {
				c.send(5, new Enc().s(text).i(code).get(), "Disconnected " + code + " " + text);
				c.close();
			}
	}

	/** Closes every connection, as when the server goes away. */
	public void dropAll() {
		for (Conn c : conns)
			c.close();
	}

	/** Holds the answers to requests until release. */
	public void hold() {
		synchronized (held) {
			holding = true;
		}
	}

	public void release() {
		List<Runnable> todo;
		synchronized (held) {
			holding = false;
			todo = new ArrayList<>(held);
			held.clear();
		}
		todo.forEach(Runnable::run);
	}

	void ping() {
		for (Conn c : conns)
			if (c.user != null) {
				int id = ++pingId;
				c.pingSent = System.currentTimeMillis();
				int queue;
				synchronized (held) {
					queue = held.size();
				}
				c.send(9, new Enc().u(id).u(c.pingSent - EPOCH).u(c.lastRoundTrip).u(queue).get(), "Ping " + id);
			}
	}

	// ---------------------------------------------------------------- console

	void command(String line) {
		String[] w = line.trim().split("\\s+", 4);
		switch (w[0]) {
		case "set":
			Map<String, String> values = new LinkedHashMap<>();
			for (String a : w[3].split("\\|")) {
				String[] kv = a.split("=", 2);
				values.put(kv[0].trim(), kv[1].trim());
			}
			set(w[1], w[2], values);
			break;
		case "delete":
			delete(w[1], w[2]);
			break;
		case "clear":
			clear(w[1]);
			break;
		case "logout":
			logout(w[1], Long.parseLong(w[2]), w.length > 3 ? w[3] : "");
			break;
		case "drop":
			dropAll();
			break;
		case "hold":
			hold();
			break;
		case "release":
			release();
			break;
		case "quit":
			stop();
			System.exit(0);
			break;
		case "":
			break;
		default:
			log("commands: set <table> <key> <field>=<value>[|...], delete <table> <key>, clear <table>, logout <user> <code> <text>, drop, hold, release, quit");
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java stubs/sixpserver/SixpServer.java <port> <data file>");
			System.exit(2);
		}
		SixpServer server = new SixpServer(Integer.parseInt(args[0]), Path.of(args[1]), Integer.getInteger("sixp.version", 1),
				Integer.getInteger("sixp.ping", 10), Integer.getInteger("sixp.compress", 2000));
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			try {
				server.command(line);
			} catch (Exception e) {
				log("error: " + e);
			}
		}
		// console closed: keep serving until the process is stopped
		Thread.currentThread().join();
	}
}
