package Six.Sixp.Client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import sixpserver.SixpServer;

/** Sessions, login, snapshots, requests, logging and dispose against the stand-in server. */
class SessionJobsTest extends StandInTestBase
{
	@Test
	void createSessionFromEveryAddressForm() throws Exception
	{
		int port = startServer(1, 0).getPort();
		// The same port is listed under IPv4 and IPv6 loopback, so this vector and the comma list
		// both name two servers.
		Vector<SixpServerSettings> two = new Vector<>(List.of(new SixpServerSettings("127.0.0.1", port), new SixpServerSettings("::1", port)));
		// The six forms are host:port, a name@ prefix, bracketed IPv6, a comma list, settings with
		// a name, and a vector with a strategy. Each one must connect.
		List<ISession> sessions = List.of(
				client.CreateSession("127.0.0.1:" + port, events),
				client.CreateSession("quotes@localhost:" + port, events),
				client.CreateSession("[::1]:" + port, events),
				client.CreateSession("127.0.0.1:" + port + ",[::1]:" + port, events),
				client.CreateSession(new SixpServerSettings("svc", "127.0.0.1", port), events),
				client.CreateSession(two, ReconnectStrategy.ReconnectNoResubscribe, 0, null, events));
		for (ISession s : sessions)
		{
			s.Connect();
			assertTrue(s.getIsConnected());
		}

		// Rejected inputs are an empty string, port 0, and a 31-character name before the @.
		assertThrows(SixpExceptionInvalidParameter.class, () -> client.CreateSession("", events));
		assertThrows(SixpExceptionInvalidParameter.class, () -> client.CreateSession("127.0.0.1:0", events));
		assertThrows(SixpExceptionInvalidParameter.class, () -> client.CreateSession("s234567890123456789012345678901@127.0.0.1:1", events));
		SixpServerSettings noPort = new SixpServerSettings("127.0.0.1", 1);
		// The port is set to zero after construction, so CreateSession itself has to reject the
		// settings.
		noPort.setPort(0);
		assertThrows(SixpExceptionInvalidParameter.class, () -> client.CreateSession(noPort, events));
	}

	@Test
	void connectBlockingAndAsync() throws Exception
	{
		int port = startServer(1, 0).getPort();
		ISession s = client.CreateSession("127.0.0.1:" + port, events);
		s.Connect();
		// The first connect of a session reports reconnecting as false. The server port appears in
		// both lines.
		events.await("OnConnecting false " + port);
		events.await("OnConnected false " + port);
		assertTrue(s.getIsConnected());

		ISession a = client.CreateSession("127.0.0.1:" + port, events);
		a.ConnectAsync();
		events.await("OnConnected false");
		assertTrue(a.getIsConnected());

		// This server is started with first argument 0, and the client refuses to connect to it
		// with ServerVersionNotSupported. The error shows up in the exception message, as an
		// OnError line and as a session that is not connected.
		int old = startServer(0, 0).getPort();
		ISession refused = client.CreateSession("127.0.0.1:" + old, events);
		SixpExceptionConnect e = assertThrows(SixpExceptionConnect.class, refused::Connect);
		assertTrue(e.getMessage().contains("ServerVersionNotSupported"), e.getMessage());
		events.await("OnError ServerVersionNotSupported");
		assertFalse(refused.getIsConnected());
	}

	@Test
	void loginWithPasswordEmergencyAndTicket() throws Exception
	{
		SixpServer server = startServer(1, 0);
		ISession s = loggedIn(server);
		events.await("OnLoggedIn");
		assertTrue(s.getIsLoggedIn());
		assertEquals(LoginType.Password, s.getLoginType());

		ISession emergency = client.CreateSession("127.0.0.1:" + server.getPort(), events);
		emergency.Connect();
		// A ClassicLogin with three arguments gives the Emergency login type. The two-argument
		// form used by loggedIn gives Password.
		emergency.LoginAsync(new ClassicLogin("trader", "s3cret", "WS-7"));
		events.await("OnLoggedIn");
		assertEquals(LoginType.Emergency, emergency.getLoginType());

		ISession ticket = client.CreateSession("127.0.0.1:" + server.getPort(), events);
		ticket.Connect();
		// The ticket comes from the lambda passed in, with the same third argument as the
		// emergency login.
		ticket.Login(new TicketQueryLogin(() -> "TCK-4711", "WS-7"));
		assertEquals(LoginType.Ticket, ticket.getLoginType());

		ISession wrong = client.CreateSession("127.0.0.1:" + server.getPort(), events);
		wrong.Connect();
		// A failed login throws SixpExceptionGeneral, reports the server's error code through
		// OnError and leaves the session not logged in. A second login attempt on the same session
		// is still allowed.
		assertThrows(SixpExceptionGeneral.class, () -> wrong.Login(new ClassicLogin("demo", "nope")));
		events.await("OnError ServerUnauthorized");
		assertFalse(wrong.getIsLoggedIn());
		assertThrows(SixpExceptionGeneral.class, () -> wrong.Login(new TicketQueryLogin(() -> "TCK-0", "WS-7")));
		events.await("OnError ServerInvalidTicket");

		// With a null listener, a failed login must still throw and not fail for lack of a
		// listener.
		ISession noListener = client.CreateSession("127.0.0.1:" + server.getPort(), null);
		noListener.Connect();
		assertThrows(SixpExceptionGeneral.class, () -> noListener.Login(new ClassicLogin("demo", "nope")));
	}

	@Test
	void snapshotOfEveryKindOfTable() throws Exception
	{
		SixpServer server = startServer(1, 0);
		ISession notLoggedIn = client.CreateSession("127.0.0.1:" + server.getPort(), events);
		notLoggedIn.Connect();
		// A snapshot before any login throws SixpExceptionNotLoggedIn, even though the session is
		// connected.
		assertThrows(SixpExceptionNotLoggedIn.class, () -> notLoggedIn.CreateSnapshotRequester().Query("equities", 5));

		ISnapshotRequester snapshot = loggedIn(server).CreateSnapshotRequester();
		IRecordSet rs = snapshot.Query("equities", 5);
		FieldInfoSet fs = rs.GetFieldInfoSet();
		// The field set has 14 entries, including one with the Hidden flag. Fields with any flag
		// must all be present in the set.
		assertEquals(14, fs.size());
		assertEquals(FieldFlagsDef.Key, fs.get("Market").GetFieldFlags());
		assertEquals(FieldFlagsDef.Hidden, fs.get("Internal").GetFieldFlags());
		assertEquals(FieldType.Int32, fs.get("Lot").GetFieldType());
		assertEquals(FieldType.Timestamp, fs.get("Updated").GetFieldType());
		assertEquals(4, rs.Rows().size());

		IDataRow abb = rs.Rows().get(0);
		assertEquals("ABBN/XSWX", abb.GetKey());
		// GetField works by position as well as by name. Position 0 is the symbol part of the key.
		assertEquals("ABBN", abb.GetField(0).GetValue());
		assertEquals("XSWX", abb.GetField("Market").GetValue());
		assertEquals(52.34, abb.GetField("Last").GetValue());
		// Each field type comes back as its own Java type: Double, Long, Integer, Boolean, Date or
		// String.
		assertEquals(1250000L, abb.GetField("Volume").GetValue());
		assertEquals(1, abb.GetField("Lot").GetValue());
		assertEquals(true, abb.GetField("Active").GetValue());
		assertEquals(Date.from(Instant.parse("2026-12-18T09:30:15.250Z")), abb.GetField("Updated").GetValue());
		assertEquals(Date.from(Instant.parse("2001-04-06T00:00:00Z")), abb.GetField("Listed").GetValue());
		Date close = (Date)abb.GetField("Close").GetValue();
		// Close is compared as a time of day in the system zone, so the check holds whatever zone
		// the test runs in.
		assertEquals(LocalTime.of(17, 30), close.toInstant().atZone(ZoneId.systemDefault()).toLocalTime());
		assertEquals("SMI,SLI", abb.GetField("Indices").GetValue());
		assertEquals("https://example.com/abbn", abb.GetField("Info").GetValue());
		assertEquals("a1", abb.GetField("Internal").GetValue());
		assertEquals("0C0B0A", abb.GetField("Raw").GetValue());
		IDataRow ubs = rs.Rows().get(2);
		// Row 2 has a negative scaled price and a null timestamp.
		assertEquals(-0.015, ubs.GetField("Last").GetValue());
		assertNull(ubs.GetField("Updated").GetValue());
		// Rows 0 and 3 share the symbol ABBN, but their keys differ by market.
		assertEquals("ABBN/XSTO", rs.Rows().get(3).GetKey());

		IRecordSet change = snapshot.Query("indices", 5);
		// In the indices table, the first row's Members field is null.
		assertNull(change.Rows().get(0).GetField("Members").GetValue());
		assertEquals("SMI", change.Rows().get(0).GetKey());
		assertEquals("Europe", change.Rows().get(1).GetField("Region").GetValue());
		assertEquals(2001.5, change.Rows().get(1).GetField("Level").GetValue());
		assertEquals("Nordic", change.Rows().get(3).GetField("Region").GetValue());

		IRecordSet chunked = snapshot.Query("history", 5);
		// The history table has 75 rows, and its last row carries the expected date.
		assertEquals(75, chunked.Rows().size());
		assertEquals(Date.from(Instant.parse("2026-12-14T00:00:00Z")), chunked.Rows().get(74).GetField("Day").GetValue());

		IRecordSet deflated = snapshot.Query("trades", 5);
		// The trades table has 120 rows, and its last row has Id 120 as a Long.
		assertEquals(120, deflated.Rows().size());
		assertEquals("ABBN", deflated.Rows().get(119).GetField("Symbol").GetValue());
		assertEquals(120L, deflated.Rows().get(119).GetField("Id").GetValue());

		// A name the server does not know gives Error.ServerNotFound. An empty name or a zero
		// second argument is rejected on the client before anything is sent.
		SixpException e = assertThrows(SixpException.class, () -> snapshot.Query("nosuch", 5));
		assertEquals(Error.ServerNotFound, e.getError());
		assertThrows(SixpExceptionInvalidParameter.class, () -> snapshot.Query("", 5));
		assertThrows(SixpExceptionInvalidParameter.class, () -> snapshot.Query("equities", 0));
	}

	@Test
	void snapshotOfATextInEveryFormat() throws Exception
	{
		ISnapshotRequester snapshot = loggedIn(startServer(1, 0)).CreateSnapshotRequester();
		String text = snapshot.QueryText("news/1", 5, AcceptFormat.Text);
		assertTrue(text.startsWith("ABB wins grid order in Sweden\r\n\r\nABB said on Friday"), text);
		// The name may carry a sixp: prefix and a ;xml suffix. The three formats give plain text,
		// XML and JSON.
		assertTrue(snapshot.QueryText("sixp:news/1;xml", 5, AcceptFormat.Xml).contains("<HeadLine>ABB wins grid order in Sweden</HeadLine>"));
		assertTrue(snapshot.QueryText("news/1", 5, AcceptFormat.Json).contains("\"headline\": \"ABB wins grid order in Sweden\""));
		// Table is not a format for text, so it is rejected as a parameter.
		assertThrows(SixpExceptionInvalidParameter.class, () -> snapshot.QueryText("news/1", 5, AcceptFormat.Table));
	}

	@Test
	void requestATableAndATextBlockingAndAsync() throws Exception
	{
		ISession s = loggedIn(startServer(1, 0));
		Recorder table = new Recorder();
		IRequest r = s.CreateRequest("equities", AcceptFormat.Table, false, table);
		// With false the request is not a subscription. Execute leads to the events in this order:
		// field set, init with 4 rows, 4 updates and filled.
		r.Execute();
		table.await("OnFieldSetReceived 14");
		table.await("OnInitTable 4");
		table.await("OnRecordUpdate 4");
		table.await("OnTableFilled");
		// Index 1 is the second initial row, NESN/XSWX, which shows that updates keep the row
		// order.
		assertEquals(UpdateType.Initial, table.updates.get(1).GetUpdateType());
		assertEquals("NESN/XSWX", table.updates.get(1).GetKey());
		r.Dispose();
		table.await("OnDestroyed");

		Recorder text = new Recorder();
		s.CreateRequest("news/1", AcceptFormat.Text, false, text).Execute();
		// A Text request hands its content to OnText, which the Recorder keeps in text.
		assertTrue(text.text.startsWith("ABB wins grid order"));

		Recorder async = new Recorder();
		s.CreateRequest("history", AcceptFormat.Table, false, async).ExecuteAsync();
		async.await("OnTableFilled");
		// The asynchronous request still collects all 75 rows by the time OnTableFilled arrives.
		assertEquals(75, async.updates.size());

		Recorder missing = new Recorder();
		s.CreateRequest("nosuch", AcceptFormat.Table, false, missing).ExecuteAsync();
		missing.await("OnError ServerNotFound");
		// A blocking Execute gives the same ServerNotFound that OnError reports on the
		// asynchronous path.
		SixpException e = assertThrows(SixpException.class, () -> s.CreateRequest("news/9", AcceptFormat.Xml, false, new Recorder()).Execute());
		assertEquals(Error.ServerNotFound, e.getError());
	}

	@Test
	void loggingReachesTheHandlerWithDebugOnlyWhenEnabled() throws Exception
	{
		List<String> messages = new CopyOnWriteArrayList<>();
		// The flag is an array so the handler can read a value that the test changes later. A
		// lambda cannot capture a variable that is assigned again.
		boolean[] debug = { true };
		client.SetLogging(new IClientLogging()
		{
			public void OnLogMessage(LogLevel level, String message) { messages.add(level + " " + message); }
			public void OnLogMessage(LogLevel level, String format, Exception ex) { messages.add(level + " " + format); }
			public boolean getIsDebugLoggingEnabled() { return debug[0]; }
		});
		SixpServer server = startServer(1, 0);
		loggedIn(server);
		// With debug enabled, the login command is logged with its user id.
		assertTrue(messages.stream().anyMatch(m -> m.startsWith("Debug Command - Login: Classic ID:0 userid:demo")), messages.toString());

		messages.clear();
		// Once the handler answers false, neither a login nor a query may produce a Debug line.
		debug[0] = false;
		loggedIn(server).CreateSnapshotRequester().Query("equities", 5);
		assertFalse(messages.stream().anyMatch(m -> m.startsWith("Debug")), messages.toString());
	}

	@Test
	void disposeClosesTheConnectionDestroysRequestsAndEndsThreads() throws Exception
	{
		// Threads that existed before the test are noted, so only threads created since then are
		// checked at the end.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		SixpServer server = startServer(1, 0);
		ISession s = loggedIn(server);
		Recorder sub = new Recorder();
		s.CreateRequest("equities", AcceptFormat.Table, true, sub).Execute();
		ISession other = loggedIn(server);
		// An empty server vector is rejected before any connection is made.
		assertThrows(SixpExceptionInvalidParameter.class, () -> client.CreateSession(new Vector<SixpServerSettings>(), ReconnectStrategy.ReconnectNoResubscribe, 0, null, events));

		// Disposing one session disconnects only that session, with unexpected false, and destroys
		// its subscription. The other session stays connected until the client is disposed.
		s.Dispose();
		events.await("OnDisconnected false");
		sub.await("OnDestroyed");
		assertFalse(s.getIsConnected());
		assertTrue(other.getIsConnected());
		client.Dispose();
		assertFalse(other.getIsConnected());

		// For up to 5 seconds, the test polls every 100 ms for new threads that are still alive
		// and not daemons. Any such thread left at the end fails the test and is listed in the
		// message.
		long end = System.currentTimeMillis() + 5000;
		Set<Thread> left;
		do
		{
			Thread.sleep(100);
			left = new HashSet<>(Thread.getAllStackTraces().keySet());
			left.removeAll(before);
			left.removeIf(t -> t.isDaemon() || !t.isAlive());
		} while (!left.isEmpty() && System.currentTimeMillis() < end);
		assertTrue(left.isEmpty(), left.toString());
	}
}
