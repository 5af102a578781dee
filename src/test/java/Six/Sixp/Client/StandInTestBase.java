/*
 * Base for tests that start the SixpServer from the stubs folder inside the test JVM on a free
 * loopback port and run a real Client session against it. Subclasses call startServer, then
 * loggedIn to get a connected, logged-in session. Session and request callbacks become text lines
 * on blocking queues, and tests wait on those lines with await. After each test the client is
 * disposed first, then every server the test started is stopped.
 */
package Six.Sixp.Client;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Timeout;

import sixpserver.SixpServer;

/** Starts the stand-in server in-process and records what the library reports to its listeners. */
@Timeout(60)
abstract class StandInTestBase
{
	/**
	 * A relative path, so it is read against the working directory of the test process.
	 */
	static final Path DATA = Path.of("stubs/sixpserver/data.txt");

	final List<SixpServer> servers = new ArrayList<>();
	final Client client = new Client();
	final Events events = new Events();

	SixpServer startServer(int version, int pingInterval) throws Exception
	{
		// Port 0 lets the system pick a free port, which start() stores for getPort; a ping
		// interval of 0 starts no ping thread, and 2000 is the row size in bytes above which
		// tables go out deflated.
		SixpServer s = new SixpServer(0, DATA, version, pingInterval, 2000);
		s.start();
		servers.add(s);
		return s;
	}

	ISession loggedIn(SixpServer server) throws Exception
	{
		return loggedIn(server, 20);
	}

	/**
	 * The inactivity timeout is set before Connect and Login, so the session runs with it from the
	 * start; the ping test passes 2 here.
	 */
	ISession loggedIn(SixpServer server, int inactivityTimeout) throws Exception
	{
		ISession s = client.CreateSession("127.0.0.1:" + server.getPort(), events);
		s.setInactivityTimeout(inactivityTimeout);
		s.Connect();
		s.Login(new ClassicLogin("demo", "demo123"));
		return s;
	}

	@AfterEach
	void stopAll()
	{
		// Disposing the client before stopping the servers ends the sessions before their
		// connections are dropped under them.
		client.Dispose();
		servers.forEach(SixpServer::stop);
	}

	/** Waits for a line starting with prefix; lines before it are dropped. */
	static String await(BlockingQueue<String> queue, String prefix) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			String line = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (line != null && line.startsWith(prefix))
				return line;
		}
		fail("no '" + prefix + "' arrived");
		return null;
	}

	/** A port that nothing listens on now. */
	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** Waits a few seconds for the condition; the session sets its state just after the event. */
	static boolean eventually(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		return condition.getAsBoolean();
	}

	/**
	 * Each callback adds one line such as "OnConnected false 4321". Because await matches by
	 * prefix, a test can wait on "OnDisconnected true" or just "OnLoggedOut".
	 */
	static class Events implements ISessionEventListener
	{
		final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

		String await(String prefix) throws InterruptedException
		{
			return StandInTestBase.await(queue, prefix);
		}

		public void OnError(ISession s, SixpServerSettings server, Error errno, String text) { queue.add("OnError " + errno + " " + text); }
		public void OnConnecting(ISession s, SixpServerSettings server, boolean reconnecting) { queue.add("OnConnecting " + reconnecting + " " + server.getPort()); }
		public void OnConnected(ISession s, SixpServerSettings server, boolean reconnecting) { queue.add("OnConnected " + reconnecting + " " + server.getPort()); }
		public void OnDisconnected(ISession s, boolean unexpected) { queue.add("OnDisconnected " + unexpected); }
		public void OnLoggedIn(ISession s, boolean reconnecting) { queue.add("OnLoggedIn " + reconnecting); }
		public void OnLoggedOut(ISession s, SixpServerSettings server, Error errno, String text) { queue.add("OnLoggedOut " + errno + " " + text); }
		/**
		 * Only pingTime is recorded, and the ping test parses it as the second word of the line.
		 */
		public void OnTimingInfo(ISession s, long pingTime, long delay, long queueSize) { queue.add("OnTimingInfo " + pingTime); }
	}

	/**
	 * Records request events three ways: queue holds event lines for await, updates keeps every
	 * update including the initial rows, and live holds only later updates for next(); text keeps
	 * the last OnText body.
	 */
	static class Recorder implements IRequestEventListener
	{
		final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
		/**
		 * Vector is synchronized, so adds from the listener and size reads from the test need no
		 * lock of their own.
		 */
		final List<Update> updates = new Vector<>();
		volatile String text;

		String await(String prefix) throws InterruptedException
		{
			return StandInTestBase.await(queue, prefix);
		}

		final BlockingQueue<Update> live = new LinkedBlockingQueue<>();

		/** Waits for the next update that is not part of an initial table. */
		Update next() throws InterruptedException
		{
			// Waits at most 15 seconds for one update, then fails the test.
			Update u = live.poll(15, TimeUnit.SECONDS);
			if (u == null)
				fail("no update arrived");
			return u;
		}

		public void OnInitTable(IRequest r, int rows) { queue.add("OnInitTable " + rows); }
		public void OnTableFilled(IRequest r) { queue.add("OnTableFilled"); }
		public void OnRecordUpdate(IRequest r, Vector<Update> u)
		{
			updates.addAll(u);
			// Initial updates are left out of live, so next() returns only changes pushed after
			// the table was filled.
			u.stream().filter(x -> x.GetUpdateType() != UpdateType.Initial).forEach(live::add);
			queue.add("OnRecordUpdate " + u.size());
		}
		public void OnClearTable(IRequest r) { queue.add("OnClearTable"); }
		public void OnError(IRequest r, Error error, String message) { queue.add("OnError " + error + " " + message); }
		public void OnFieldSetReceived(IRequest r, FieldInfoSet fs) { queue.add("OnFieldSetReceived " + fs.size()); }
		public void OnText(IRequest r, String t) { text = t; queue.add("OnText"); }
		public void OnDestroyed(IRequest r) { queue.add("OnDestroyed"); }
	}

	/**
	 * Looks the field up by name and skips null entries. A field that is absent gives null, so the
	 * test fails in assertEquals instead of throwing here.
	 */
	static Object value(Update u, String field)
	{
		for (Field f : u.GetFields())
			if (f != null && f.GetFieldInfo().GetName().equals(field))
				return f.GetValue();
		return null;
	}
}
