/*
 * Drives TcpClient against a plain ServerSocket peer on loopback. Between BeginMatchPatternBlocked
 * and FinishMatchPatternBlocked, the bytes up to and including a pattern (here the blank line that
 * ends an HTTP answer) go to the given stream. Bytes after the pattern in the same read still
 * reach OnRead. A 32 MiB write must then arrive whole at the peer.
 */
package Six.Sixp.Client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The TCP client that sessions and proxy handshakes read and write through. */
@Timeout(30)
class TcpClientTest
{
	@Test
	void proxyAnswersAreReadAlonePassOnWhatFollowsAndWritesGoOutWhole() throws Exception
	{
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		ManualResetEvent connected = new ManualResetEvent(false);
		TcpClient tcp = new TcpClient(new Client(), new ITcpClientEventListener()
		{
			public void OnDisconnected() { }
			public void OnConnected() { connected.set(); }
			// OnRead runs on the client's own thread, so it fills received under a lock that the
			// test also takes when reading it.
			public void OnRead(ByteBuffer data)
			{
				synchronized (received)
				{
					while (data.hasRemaining())
						received.write(data.get());
				}
			}
		});
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			tcp.connect("127.0.0.1", server.getLocalPort());
			Socket peer = server.accept();
			InputStream in = peer.getInputStream();
			assertTrue(connected.waitOne(5000));

			// the proxy's answer and the server's first bytes come in one read
			tcp.BeginMatchPatternBlocked("\r\n\r\n");
			tcp.write("CONNECT");
			// Reading the 7 bytes of CONNECT makes the peer answer only after matching has begun
			// and the request is out.
			in.readNBytes(7);
			peer.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\nWelcome".getBytes());
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			assertTrue(tcp.FinishMatchPatternBlocked(answer, 5000));
			assertEquals("HTTP/1.1 200 OK\r\n\r\n", answer.toString());
			assertTrue(StandInTestBase.eventually(() -> { synchronized (received) { return received.toString().equals("Welcome"); } }), received.toString());

			// A second round checks that matching can be begun again and that nothing from the
			// first round is left over.
			tcp.BeginMatchPatternBlocked("\r\n\r\n");
			tcp.write("again");
			in.readNBytes(5);
			peer.getOutputStream().write("second\r\n\r\n".getBytes());
			answer.reset();
			assertTrue(tcp.FinishMatchPatternBlocked(answer, 5000));
			assertEquals("second\r\n\r\n", answer.toString());

			// more than the socket takes at once
			FutureTask<Long> count = new FutureTask<>(() -> {
				long n = 0;
				for (int r; (r = in.read(new byte[65536])) > 0; )
					n += r;
				return n;
			});
			new Thread(count).start();
			tcp.write(new byte[32 << 20]);
			// Disconnect closes the connection, which ends the count; it must equal all 33554432
			// bytes written.
			tcp.disconnect();
			assertEquals(32 << 20, count.get(20, TimeUnit.SECONDS));
		}
	}
}
