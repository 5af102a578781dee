package Six.Sixp.Client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import sixpserver.SixpServer;

/** Reconnecting, failing over and timing out. */
class ReconnectJobsTest extends StandInTestBase
{
	/**
	 * This is the only helper that passes a reconnect strategy. It connects and logs in before
	 * returning, so every drop happens to a logged-in session.
	 */
	ISession reconnecting(SixpServer server, ReconnectStrategy strategy) throws Exception
	{
		ISession s = client.CreateSession("127.0.0.1:" + server.getPort(), strategy, 1, null, events);
		s.Connect();
		s.Login(new ClassicLogin("demo", "demo123"));
		return s;
	}

	@Test
	void reconnectWithoutResubscribingDestroysTheRequests() throws Exception
	{
		SixpServer server = startServer(1, 0);
		ISession s = reconnecting(server, ReconnectStrategy.ReconnectNoResubscribe);
		Recorder sub = new Recorder();
		s.CreateRequest("equities", AcceptFormat.Table, true, sub).Execute();

		// After the drop, the events must come in this order: an unexpected disconnect, then the
		// subscription destroyed under ReconnectNoResubscribe, then reconnecting, connected and
		// logged in, each flagged as a reconnect.
		server.dropAll();
		events.await("OnDisconnected true");
		sub.await("OnDestroyed");
		events.await("OnConnecting true");
		events.await("OnConnected true");
		events.await("OnLoggedIn true");
		assertTrue(s.getIsLoggedIn());
		assertEquals(4, s.CreateSnapshotRequester().Query("equities", 5).Rows().size());
		// The test waits for the reconnecting flag to clear before a manual Login, which must then
		// be accepted again.
		assertTrue(eventually(() -> !s.getIsReconnecting()));
		s.Login(new ClassicLogin("demo", "demo123"));
	}

	@Test
	void reconnectWithResubscribingGetsUpdatesAgain() throws Exception
	{
		SixpServer server = startServer(1, 0);
		ISession s = reconnecting(server, ReconnectStrategy.ReconnectResubscribe);
		Recorder sub = new Recorder();
		s.CreateRequest("equities", AcceptFormat.Table, true, sub).Execute();
		// The subscription must be live before the drop, so the second OnInitTable 4 below can
		// only come from resubscribing.
		sub.await("OnInitTable 4");

		server.dropAll();
		events.await("OnDisconnected true");
		events.await("OnLoggedIn true");
		sub.await("OnInitTable 4");
		sub.await("OnTableFilled");
		// A value changed on the server after the refill must reach the resubscribed listener as
		// an update with that key.
		server.set("equities", "NESN/XSWX", Map.of("Last", "90.25"));
		Update u = sub.next();
		assertEquals("NESN/XSWX", u.GetKey());
		assertEquals(90.25, value(u, "Last"));
	}

	@Test
	void failOverToTheNextServerInTheList() throws Exception
	{
		// The first address is a free port that nothing in the test listens on, so the connect
		// fails there and moves on to the second entry.
		int dead = freePort();
		int port = startServer(1, 0).getPort();
		ISession s = client.CreateSession("127.0.0.1:" + dead + ",127.0.0.1:" + port, ReconnectStrategy.ReconnectNoResubscribe, 1, null, events);
		s.Connect();
		s.Login(new ClassicLogin("demo", "demo123"));
		// The connected event has to name the second server's port.
		events.await("OnConnected true " + port);
		assertTrue(s.getIsLoggedIn());
		assertEquals(4, s.CreateSnapshotRequester().Query("equities", 5).Rows().size());
	}

	@Test
	void inactivityTimeoutDisconnects() throws Exception
	{
		SixpServer server = startServer(1, 0);
		ISession s = loggedIn(server, 2);
		// The error text and a disconnect flagged as unexpected must both appear, and the
		// connected flag must then turn false.
		events.await("OnError Timeout Inactivity timeout");
		events.await("OnDisconnected true");
		assertTrue(eventually(() -> !s.getIsConnected()));
	}

	@Test
	void requestTimeoutWhenTheServerDoesNotAnswer() throws Exception
	{
		SixpServer server = startServer(1, 0);
		ISession s = loggedIn(server);
		// A request timeout of 2 is set before the server is held, so none of the requests below
		// ever gets an answer.
		s.setRequestTimeout(2);
		server.hold();
		IRequest gone = s.CreateRequest("indices", AcceptFormat.Table, false, new Recorder());
		gone.ExecuteAsync();
		// Disposing before the timeout means this request produces no timeout error.
		gone.Dispose();
		Recorder async = new Recorder();
		s.CreateRequest("equities", AcceptFormat.Table, false, async).ExecuteAsync();
		async.await("OnError Timeout");
		// The blocking Execute gives Error.General with the message Timeout, while the
		// asynchronous request reports OnError Timeout.
		SixpException e = assertThrows(SixpException.class, () -> s.CreateRequest("news/1", AcceptFormat.Text, false, new Recorder()).Execute());
		assertEquals(Error.General, e.getError());
		assertEquals("Timeout", e.getMessage());
	}

	@Test
	void aSnapshotThatTimedOutLeavesTheNextOneAlone() throws Exception
	{
		SixpServer server = startServer(1, 0);
		ISnapshotRequester snapshot = loggedIn(server).CreateSnapshotRequester();
		// The first query runs unheld, so the session is working before the hold.
		snapshot.Query("equities", 5);
		server.hold();
		// The release comes 500 ms after the timeout, so the answer to the timed-out query arrives
		// while the next query is already waiting.
		assertEquals(Error.Timeout, assertThrows(SixpException.class, () -> snapshot.Query("equities", 1)).getError());
		releaseSoon(server);
		// the late answer comes while this query waits for its field set
		assertEquals("SMI", snapshot.Query("indices", 5).Rows().get(0).GetKey());

		server.hold();
		// The same check with a text query: the late text answer must not become part of the
		// history table, which must still have all 75 rows.
		assertThrows(SixpException.class, () -> snapshot.QueryText("news/1", 1, AcceptFormat.Xml));
		releaseSoon(server);
		assertEquals(75, snapshot.Query("history", 5).Rows().size());
	}

	/**
	 * The release runs on its own thread after 500 ms, so the query on the test thread is already
	 * blocked by then. An interrupt only cuts the pause short.
	 */
	static void releaseSoon(SixpServer server)
	{
		new Thread(() -> {
			try { Thread.sleep(500); } catch (InterruptedException e) { }
			server.release();
		}).start();
	}
}
