/*
 * Runs v2ray as a separate process with four local proxies: SOCKS without a password, SOCKS with
 * an account, HTTP without a password and HTTP with an account. Each proxy listens on its own free
 * port. startProxies writes the config to a temp file and waits until every port accepts a
 * connection. Each test then starts the server, opens a session through one proxy and connects.
 * The parameterized cases also log in and query, while the last test checks that a wrong proxy
 * password is refused. The client and the events recorder come from StandInTestBase.
 */
package Six.Sixp.Client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import sixpserver.SixpServer;

/** Connecting through the SOCKS4, SOCKS4A, SOCKS5 and HTTP proxies of v2ray. */
class ProxyJobsTest extends StandInTestBase
{
	static Process v2ray;
	static int socks, socksAuth, http, httpAuth;

	@BeforeAll
	static void startProxies() throws Exception
	{
		socks = freePort();
		socksAuth = freePort();
		http = freePort();
		httpAuth = freePort();
		// The two authenticated proxies share one account, U with password W, which the tests pass
		// in as proxy credentials.
		String account = "\"accounts\":[{\"user\":\"U\",\"pass\":\"W\"}]";
		String config = "{\"log\":{\"loglevel\":\"warning\"},\"inbounds\":["
				+ "{\"listen\":\"127.0.0.1\",\"port\":" + socks + ",\"protocol\":\"socks\",\"settings\":{\"auth\":\"noauth\"}},"
				+ "{\"listen\":\"127.0.0.1\",\"port\":" + socksAuth + ",\"protocol\":\"socks\",\"settings\":{\"auth\":\"password\"," + account + "}},"
				+ "{\"listen\":\"127.0.0.1\",\"port\":" + http + ",\"protocol\":\"http\",\"settings\":{}},"
				+ "{\"listen\":\"127.0.0.1\",\"port\":" + httpAuth + ",\"protocol\":\"http\",\"settings\":{" + account + "}}],"
				+ "\"outbounds\":[{\"protocol\":\"freedom\"}]}";
		Path file = Files.createTempFile("v2ray", ".json");
		// The temp config file is deleted when the JVM exits.
		file.toFile().deleteOnExit();
		Files.writeString(file, config);
		// Output and errors of the process go to target/v2ray.log, which the startup error message
		// points to.
		v2ray = new ProcessBuilder("v2ray", "-config", file.toString()).redirectErrorStream(true)
				.redirectOutput(new File("target/v2ray.log")).start();
		// Each port is tried up to 101 times with 100 ms pauses, about 10 seconds, before the
		// proxies are taken as not started. The try-with-resources closes each probe socket at
		// once.
		for (int port : new int[] { socks, socksAuth, http, httpAuth })
			for (int i = 0; ; i++)
			{
				try (Socket s = new Socket("127.0.0.1", port))
				{
					break;
				}
				catch (Exception e)
				{
					if (i == 100)
						throw new IllegalStateException("v2ray did not start, see target/v2ray.log");
					Thread.sleep(100);
				}
			}
	}

	@AfterAll
	static void stopProxies()
	{
		v2ray.destroy();
	}

	/**
	 * A null user and password are passed through unchanged for the proxies that need no login.
	 */
	static ProxySettings proxy(ProxyType type, int port, String user, String password)
	{
		ProxySettings p = new ProxySettings();
		p.SetType(type);
		p.SetAddress("127.0.0.1");
		p.SetPort(port);
		p.SetUsername(user);
		p.SetPassword(password);
		return p;
	}

	@ParameterizedTest
	@CsvSource({ "SOCKS4, false, 127.0.0.1", "SOCKS4A, false, localhost", "SOCKS5, false, 127.0.0.1", "SOCKS5, true, 127.0.0.1",
			"HTTP, false, 127.0.0.1", "HTTP, true, 127.0.0.1" })
	void connectLoginAndQueryThroughTheProxy(ProxyType type, boolean auth, String host) throws Exception
	{
		SixpServer server = startServer(1, 0);
		// For example, SOCKS4 without auth uses the socks port and HTTP with auth uses httpAuth.
		// Every SOCKS variant shares the two SOCKS inbounds.
		int port = type == ProxyType.HTTP ? (auth ? httpAuth : http) : (auth ? socksAuth : socks);
		ProxySettings p = proxy(type, port, auth ? "U" : null, auth ? "W" : null);
		ISession s = client.CreateSession(new SixpServerSettings(host, server.getPort()), ReconnectStrategy.ReconnectNoResubscribe, 0, p, events);
		s.Connect();
		assertTrue(s.getIsConnected());
		s.Login(new ClassicLogin("demo", "demo123"));
		// Getting the first equities key back proves that the login and the query both went
		// through the proxy.
		assertEquals("ABBN/XSWX", s.CreateSnapshotRequester().Query("equities", 5).Rows().get(0).GetKey());
	}

	@Test
	void wrongProxyPasswordIsRefused() throws Exception
	{
		SixpServer server = startServer(1, 0);
		ISession s = client.CreateSession(new SixpServerSettings("127.0.0.1", server.getPort()), ReconnectStrategy.ReconnectNoResubscribe, 0,
				proxy(ProxyType.SOCKS5, socksAuth, "U", "wrong"), events);
		// Connect must throw SixpExceptionConnect, and the listener must still get an error whose
		// text starts with Proxy.
		assertThrows(SixpExceptionConnect.class, s::Connect);
		events.await("OnError Proxy");
	}
}
