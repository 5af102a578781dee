/*
 * Exercises what the server pushes to a logged-in session: the initial table, then New, Change and
 * Delete updates and a Clear. It also covers the session's update and byte counters, unsubscribing
 * on Dispose, pings that keep the session alive, and a logout started by the server. Each test
 * starts its own SixpServer and changes its data through set, delete, clear and logout, then waits
 * on the recorded event lines or live updates.
 */
package Six.Sixp.Client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import sixpserver.SixpServer;

/** What the server pushes: subscriptions, pings and logouts. */
class SubscriptionJobsTest extends StandInTestBase
{
	/**
	 * Turns name/value pairs into an insertion-ordered map, so fields are set in the given order;
	 * an odd number of arguments throws ArrayIndexOutOfBoundsException.
	 */
	static Map<String, String> values(String... kv)
	{
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	void subscribeGetsTheTableThenLiveUpdates() throws Exception
	{
		SixpServer server = startServer(1, 0);
		ISession s = loggedIn(server);
		// Subscribing to a Text request is refused by CreateRequest itself, before Execute.
		assertThrows(SixpExceptionInvalidParameter.class, () -> s.CreateRequest("news/1", AcceptFormat.Text, true, new Recorder()));

		Recorder sub = new Recorder();
		IRequest r = s.CreateRequest("equities", AcceptFormat.Table, true, sub);
		r.ExecuteAsync();
		// The server numbers rows from 1 in data-file order, and the equities table starts with
		// four rows.
		sub.await("OnInitTable 4");
		sub.await("OnTableFilled");
		// The counters are read after the initial table, so the checks further down count only the
		// pushed updates.
		long updates = s.getNumUpdates(), fields = s.getNumFieldUpdates(), bytes = s.getTotalBytesReceived();

		server.set("equities", "NESN/XSWX", values("Last", "85.5", "Volume", "2300100"));
		Update change = sub.next();
		assertEquals(UpdateType.Change, change.GetUpdateType());
		assertEquals(2, change.GetRecordId());
		assertEquals("NESN/XSWX", change.GetKey());
		assertEquals(85.5, value(change, "Last"));
		assertEquals(2300100L, value(change, "Volume"));

		server.set("equities", "ROG/XSWX", values("Name", "Roche", "Indices", "SMI,SLI"));
		Update added = sub.next();
		assertEquals(UpdateType.New, added.GetUpdateType());
		// The new key gets the next free id, 5, after the four loaded rows.
		assertEquals(5, added.GetRecordId());
		assertEquals("ROG/XSWX", added.GetKey());
		assertEquals("Roche", value(added, "Name"));
		assertEquals("SMI,SLI", value(added, "Indices"));

		server.delete("equities", "UBSG/XSWX");
		Update deleted = sub.next();
		assertEquals(UpdateType.Delete, deleted.GetUpdateType());
		assertEquals("UBSG/XSWX", deleted.GetKey());

		server.clear("equities");
		sub.await("OnClearTable");
		// Three updates (change, new, delete). The six field updates are the 2 changed fields,
		// plus the new record's 4 (its two key parts, Name and Indices), plus none from the
		// delete; the Clear counts as no update.
		assertEquals(updates + 3, s.getNumUpdates());
		assertEquals(fields + 6, s.getNumFieldUpdates());
		assertTrue(s.getTotalBytesReceived() > bytes);
		assertTrue(s.getAverageMessageSize() >= 5, "average " + s.getAverageMessageSize());

		// After Dispose, a change is made to the table and a full round trip is done on a second
		// session, which gives any stray update time to arrive before the count is compared.
		r.Dispose();
		sub.await("OnDestroyed");
		int seen = sub.updates.size();
		server.set("equities", "NESN/XSWX", values("Last", "86"));
		loggedIn(server).CreateSnapshotRequester().Query("equities", 5);
		assertEquals(seen, sub.updates.size());
	}

	@Test
	void aSubscriptionTheSessionUnsubscribesIsDestroyedOnce() throws Exception
	{
		ISession s = loggedIn(startServer(1, 0));
		Recorder sub = new Recorder();
		Request r = (Request)s.CreateRequest("equities", AcceptFormat.Table, true, sub);
		r.Execute();
		// await consumes the first OnDestroyed, so after 500 ms the queue must hold no second one.
		r.DisposeFromSession(true);
		sub.await("OnDestroyed");
		Thread.sleep(500);
		assertFalse(sub.queue.contains("OnDestroyed"), sub.queue.toString());
	}

	@Test
	void updateBranchesSameRecordManyFieldsAndTimestamps() throws Exception
	{
		SixpServer server = startServer(1, 0);
		ISession s = loggedIn(server);
		Recorder sub = new Recorder();
		s.CreateRequest("equities", AcceptFormat.Table, true, sub).Execute();
		// the second change of the same record goes out with a null record id
		server.set("equities", "ABBN/XSTO", values("Lot", "5"));
		// ABBN/XSTO is record 4 of the loaded table.
		assertEquals(4, sub.next().GetRecordId());
		server.set("equities", "ABBN/XSTO", values("Updated", "2026-12-18T12:00:00.125Z"));
		Update same = sub.next();
		assertEquals(4, same.GetRecordId());
		assertEquals("ABBN/XSTO", same.GetKey());
		// The timestamp keeps its milliseconds when it is read back as a Date.
		assertEquals(Date.from(Instant.parse("2026-12-18T12:00:00.125Z")), value(same, "Updated"));

		Recorder wide = new Recorder();
		s.CreateRequest("wide", AcceptFormat.Table, true, wide).Execute();
		Map<String, String> all = new LinkedHashMap<>();
		for (int i = 1; i <= 32; i++)
			all.put("F" + i, "" + (100 + i));
		// With more than 31 fields the server writes the field count in two bytes
		// (SixpServer.update).
		server.set("wide", "B", all);
		Update many = wide.next();
		assertEquals(33, many.GetFields().length);
		assertEquals("B", many.GetKey());
		// F32 was set to 100 + 32 and comes back as an int.
		assertEquals(132, value(many, "F32"));
	}

	@Test
	void pingsAreAnsweredAndKeepTheSessionAlive() throws Exception
	{
		// Pings come every second while the inactivity timeout is 2, so after the 4-second sleep
		// the session is still logged in only if pings count as activity.
		SixpServer server = startServer(1, 1);
		ISession s = loggedIn(server, 2);
		// The reported ping time is compared with the current time minus a fixed offset, allowing
		// 1 second before and 5 seconds after.
		long before = System.currentTimeMillis() - 1325376000000L;
		long pingTime = Long.parseLong(events.await("OnTimingInfo").split(" ")[1]);
		assertTrue(pingTime >= before - 1000 && pingTime <= before + 5000, "ping time " + pingTime);
		Thread.sleep(4000);
		assertTrue(s.getIsLoggedIn());
		assertFalse(events.queue.stream().anyMatch(e -> e.startsWith("OnError")), events.queue.toString());
	}

	@Test
	void loggedOutByTheServer() throws Exception
	{
		SixpServer server = startServer(1, 0);
		ISession s = loggedIn(server);
		// Code 700 reaches the listener as ServerLoggedOff with the server's text, followed by an
		// unexpected disconnect.
		server.logout("demo", 700, "Server overloaded");
		assertEquals("OnLoggedOut ServerLoggedOff Server overloaded", events.await("OnLoggedOut"));
		events.await("OnDisconnected true");
		// The session sets IsConnected just after the event, so the check is polled.
		assertTrue(eventually(() -> !s.getIsConnected()));
		assertFalse(s.getIsLoggedIn());
	}
}
