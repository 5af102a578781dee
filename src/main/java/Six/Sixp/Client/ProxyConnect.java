/*
 * Opens a tunnel through a proxy on a TcpClient by running the handshake for the configured proxy
 * type: SOCKS4, SOCKS4A, SOCKS5 or HTTP CONNECT. connect picks one handshake method. Each
 * handshake builds its request in a ByteArrayOutputStream and arms a blocking read on the
 * TcpClient before writing: an exact byte count for SOCKS, or the blank line ending the headers
 * for HTTP. It then waits up to timeoutInMs and checks the reply. Every failure surfaces as
 * SixpExceptionProxy.
 */
package Six.Sixp.Client;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

class ProxyConnect {
    /**
     * Used for error and debug logging and for its debug flag, only by the HTTP reply parsing; the
     * SOCKS handshakes never log.
     */
    private Client _client;

    public ProxyConnect(Client client) {
        _client = client;
    }

    /**
     * Returns only once the proxy has accepted the tunnel. Only the type and credentials of
     * settings are read here, never its address or port. A null type makes the enum switch throw
     * NullPointerException rather than SixpExceptionProxy.
     */
    public void connect(ProxySettings settings, String server, int port, TcpClient tcpClient, int timeoutInMs) throws SixpExceptionProxy {
        switch (settings.GetType()) {
            case SOCKS4:
                ProxyConnect4(settings, server, port, tcpClient, timeoutInMs);
                break;
            case SOCKS4A:
                ProxyConnect4A(settings, server, port, tcpClient, timeoutInMs);
                break;
            case SOCKS5:
                ProxyConnect5(settings, server, port, tcpClient, timeoutInMs);
                break;
            case HTTP:
                ProxyConnectHttp(settings, server, port, tcpClient, timeoutInMs);
                break;
            default:
                throw new SixpExceptionProxy("Unknown proxy type");
        }
    }

    // Seems that Java does not have any unsigned types, so using a short int (16 bits)
    private byte[] portNumToArr(int port) {
        // Packs the port big-endian, high byte first: 8080 (0x1F90) gives {0x1F, 0x90}. The short
        // cast keeps the low 16 bits, so 65535 becomes -1 yet still yields {0xFF, 0xFF}.
        byte b[] = new byte[2];
        short p = (short)port;
        b[0] = (byte)(p >> 8);
        b[1] = (byte)p;
        return b;
    }

    /**
     * Arms the wait for CRLF CRLF, sends CONNECT, then parses the captured bytes line by line,
     * decoded with the platform default charset. Any exception, including the SixpExceptionProxy
     * raised by these steps, is rethrown as a new one carrying only its message, so the cause is
     * dropped.
     */
    private void ProxyConnectHttp(ProxySettings proxy, String server, int port, TcpClient tcpClient, int timeoutInMs) throws SixpExceptionProxy {
        try {
            tcpClient.BeginMatchPatternBlocked("\r\n\r\n");
            SendHttpConnect(tcpClient, server, port, proxy.GetUsername(), proxy.GetPassword());
            ByteArrayOutputStream bw = new ByteArrayOutputStream();
            if (!tcpClient.FinishMatchPatternBlocked(bw, timeoutInMs))
                throw new SixpExceptionProxy("Timeout waiting for answer from proxy");
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bw.toByteArray())));
            ReceiveHttpConnectReply( reader );
        } catch (Exception exception) {
            throw new SixpExceptionProxy(exception.getMessage());
        }
    }

    /**
     * Consumes header lines up to and including the first blank or whitespace-only one, logging
     * each at debug level. It returns false when the stream ends first (logged as incomplete) or
     * when reading throws; callers decide whether that is fatal.
     */
    private boolean ReadUntilEmptyString(BufferedReader reader) {
        try {
            while (true) {
                String str = reader.readLine();
                if (str == null) {
                    String text = "The response received from the proxy server is incomplete.";
                    _client.Log(LogLevel.Error, text);
                    return false;
                }
                if (str.trim().length() == 0)
                    break;
                if(_client.GetIsDebugLoggingEnabled()){
                    _client.Log(LogLevel.Debug, "Received: "+str);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns normally only for a 2xx status line followed by a blank line. Every other path ends
     * in SixpExceptionProxy: exceptions inside the try, its own included, are caught, logged with
     * the prefix "Error at HTTP proxy connect: " and rethrown with that prefixed text.
     */
    private void ReceiveHttpConnectReply(BufferedReader reader) throws SixpExceptionProxy {
        String text;
        try {
            String response;
            response = reader.readLine();
            text = "";
            if (response == null || response.equals("")) {
                text = "No response was received from the proxy server.";
                _client.Log(LogLevel.Error, text);
                throw new SixpExceptionProxy(text);
            }
            if(_client.GetIsDebugLoggingEnabled())
                _client.Log(LogLevel.Debug, "Received: "+response);

            if (!response.startsWith("HTTP")) {
                text = "The response format is unexpected.";
                _client.Log(LogLevel.Error, text);
                throw new SixpExceptionProxy(text);
            }
            // Splits on single spaces, so "HTTP/1.1 200 Connection established" gives terms[1] =
            // "200".
            String[] terms = response.split(" ");
            if (terms.length < 2) {
                text = "The response format is unexpected.";
                _client.Log(LogLevel.Error, text);
                ReadUntilEmptyString(reader);
                throw new SixpExceptionProxy(text);
            }
            // anything other than a 2xx status code is a failure
            if (!terms[1].startsWith("2")) {
                // "HTTP/1.1 407 Proxy Authentication Required" yields "407 Proxy Authentication
                // Required", the status line minus its version token; the headers are drained
                // before throwing.
                text = response.substring(terms[0].length()).trim();
                _client.Log(LogLevel.Error, text);
                ReadUntilEmptyString(reader);
                throw new SixpExceptionProxy(text);
            }
            if (ReadUntilEmptyString(reader))
                return;
            text = "The response received from the proxy server is incomplete.";
            throw new SixpExceptionProxy(text);
        } catch (Exception exception) {
            text = "Error at HTTP proxy connect: " + exception.getMessage();
            _client.Log(LogLevel.Error, exception, text);
        }
        throw new SixpExceptionProxy(text);
    }

    /**
     * Joins the credentials as user:password before encoding, the form Basic authentication
     * expects.
     */
    private String ToBase64(String userName, String password){
        StringBuilder builder = new StringBuilder();
        builder.append(userName);
        builder.append(":");
        builder.append(password);

        return Base64.encode(builder.toString());
    }

    /**
     * Writes one buffer: the CONNECT line for host:port, then, when either credential is non-null,
     * the same Basic token under both Authorization and Proxy-Authorization, then the empty line
     * ending the headers. For example, server "example.com" on port 443 gives "CONNECT
     * example.com:443 HTTP/1.1". Any failure is replaced by a fixed message.
     */
    private void SendHttpConnect(TcpClient tcpClient, String serverAddress, int serverPort, String userName, String password) throws SixpExceptionProxy {
        try {
            ByteArrayOutputStream bw = new ByteArrayOutputStream();
            String str = String.format("%s:%s", serverAddress, serverPort);
            String conn = String.format("CONNECT %s HTTP/1.1\r\n", str);
            bw.write(conn.getBytes());

            if (userName != null || password != null)
            {
                String str2 = ToBase64(userName, password);
                conn = String.format("Authorization: Basic %s\r\n", str2);
                bw.write(conn.getBytes());

                conn = String.format("Proxy-Authorization: Basic %s\r\n", str2);
                bw.write(conn.getBytes());
            }

            str = "\r\n";
            bw.write(str.getBytes());

            byte[] outBuff = bw.toByteArray();
            tcpClient.write(outBuff);
        }
        catch (Exception exception)
        {
            String str = "An error occurred sending the HTTP connect reply.";
            throw new SixpExceptionProxy(str);
        }
    }

    /**
     * SOCKS4 carries only an IPv4 address, so the host is resolved locally first. The request is
     * version 4, command 1 (connect), the port, the address bytes, an optional user id and a zero
     * terminator. The proxy grants the tunnel when the second byte of its 8-byte reply is 90.
     */
    private void ProxyConnect4(ProxySettings settings, String server, int port, TcpClient tcpClient, int timeoutInMs) throws SixpExceptionProxy {
        ByteArrayOutputStream bw = new ByteArrayOutputStream();
        InetAddress ia = null;
        try {
            ia = InetAddress.getByName(server);
        } catch (UnknownHostException e) {
            throw new SixpExceptionProxy("Error looking up IP address for " + server);
        }

        bw.write(4);
        bw.write(1);

        try {
            bw.write( portNumToArr(port) );
            bw.write(ia.getAddress());
        } catch (IOException e) {
            throw new SixpExceptionProxy("Error writing address and port to stream :" + e.getMessage());
        }

        if (settings.GetUsername() != null && !settings.GetUsername().equals("")) {
            try {
                bw.write(settings.GetUsername().getBytes());
            } catch (IOException e) {
                throw new SixpExceptionProxy("Error writing username to stream :" + e.getMessage());
            }
        }
        bw.write(0);

        byte[] outBuff = bw.toByteArray();
        byte[] inBuff = new byte[8];
        tcpClient.BeginExactBlocked(inBuff.length);
        try {
            tcpClient.write(outBuff);
        } catch (IOException e) {
            throw new SixpExceptionProxy("Error writing buffer to server:" + e.getMessage());
        }

        if (!tcpClient.FinishExactBlocked(inBuff, timeoutInMs))
            throw new SixpExceptionProxy("Timeout waiting for answer from proxy");

        if (inBuff[1] != 90)
            throw new SixpExceptionProxy("Connection refused by proxy: " + inBuff[1]);
    }

     /**
      * Same exchange and reply check as SOCKS4, but with no local lookup: the host name follows
      * the user id as a zero-terminated string.
      */
     void ProxyConnect4A(ProxySettings settings, String server, int port, TcpClient tcpClient, int timeoutInMs) throws SixpExceptionProxy {
        // SOCKS4A: address 0.0.0.1 tells the proxy to resolve the host name sent after the user id
        ByteArrayOutputStream bw = new ByteArrayOutputStream();

        try {
            bw.write( 4 );
            bw.write( 1 );
            bw.write( portNumToArr(port) );
            bw.write( 0 );
            bw.write( 0 );
            bw.write( 0 );
            bw.write( 1 );

            if (settings.GetUsername() != null && !settings.GetUsername().equals(""))
                bw.write(settings.GetUsername().getBytes());

            bw.write( 0 );
            bw.write(server.getBytes());
            bw.write( 0 );
        } catch (IOException e) {
            throw new SixpExceptionProxy("Error writing address,port and username to stream :" + e.getMessage());
        }

        byte[] outBuff = bw.toByteArray();
        byte[] inBuff = new byte[8];
        tcpClient.BeginExactBlocked(inBuff.length);
        try {
            tcpClient.write(outBuff);
        } catch (IOException e) {
            throw new SixpExceptionProxy("Error writing buffer to server:" + e.getMessage());
        }

        if (!tcpClient.FinishExactBlocked(inBuff, timeoutInMs))
            throw new SixpExceptionProxy("Timeout waiting for answer from proxy");

        if (inBuff[1] != 90)
            throw new SixpExceptionProxy("Connection refused by proxy: " + inBuff[1]);
    }


    /**
     * Runs three exchanges on one connection: method negotiation, an optional username/password
     * sub-negotiation, then the connect request. The host is resolved locally because the request
     * uses address type 1. inBuff is reused for every reply, and only its second byte is checked.
     */
    void ProxyConnect5(ProxySettings proxy, String server, int port, TcpClient tcpClient, int timeoutInMs) throws SixpExceptionProxy {
        byte outBuff[];
        byte[] inBuff = new byte[10];
        ByteArrayOutputStream bw = new ByteArrayOutputStream();
        InetAddress ia = null;

        try {
            ia = InetAddress.getByName(server);
        } catch (IOException e) {
            throw new SixpExceptionProxy("Error looking up IP address for " + server + ": " + e.getMessage());
        }

        bw.write(5);
        bw.write(1);

        byte atype;
        // atype is the single method offered: 2 (username/password) when a username is set, else 0
        // (no authentication).
        if (proxy.GetUsername() != null && !proxy.GetUsername().equals(""))
            atype = 2;
        else
            atype = 0;

        bw.write(atype);

        outBuff = bw.toByteArray();

        tcpClient.BeginExactBlocked(2);
        try {
            tcpClient.write(outBuff);
        } catch (IOException e) {
            throw new SixpExceptionProxy("Error writing buffer to server:" + e.getMessage());
        }

        if (!tcpClient.FinishExactBlocked(inBuff, timeoutInMs))
            throw new SixpExceptionProxy("Timeout waiting for answer from proxy");

        // Java bytes are signed, so the 0xFF "no acceptable method" reply reads as -1 and is
        // masked before it is compared with 255.
        if ((inBuff[1] & 0xFF) == 255)
            throw new SixpExceptionProxy("Proxy authentication type not accepted");

        if (inBuff[1] != atype)
            throw new SixpExceptionProxy(String.format("Proxy authentication negotiation failed (%d/%d)", atype, inBuff[1]));

        // Sub-negotiation is version 1, then a length byte and the username bytes, then the same
        // for the password; a null value sends length 0. A reply status of 0 means logon
        // succeeded.
        if (inBuff[1] == 2) {
            bw.reset();
            bw.write(1);
            String tmpUsername = proxy.GetUsername();
            if (tmpUsername != null) {
                try {
                    bw.write((byte) tmpUsername.length());
                    bw.write(tmpUsername.getBytes());
                } catch (IOException e) {
                    throw new SixpExceptionProxy("Error writing username to proxy server:" + e.getMessage());
                }
            }
            else
                bw.write(0);

            String tmpPwd = proxy.GetPassword();
            if (tmpPwd != null) {
                try {
                    bw.write((byte) tmpPwd.length());
                    bw.write(tmpPwd.getBytes());
                } catch (IOException e) {
                    throw new SixpExceptionProxy("Error writing password to proxy server:" + e.getMessage());
                }
            } else
                bw.write(0);

            outBuff = bw.toByteArray();
            tcpClient.BeginExactBlocked(2);
            try {
                tcpClient.write(outBuff);
            } catch (IOException e) {
                throw new SixpExceptionProxy("Error writing buffer to server:" + e.getMessage());
            }

            if (!tcpClient.FinishExactBlocked(inBuff, timeoutInMs))
                throw new SixpExceptionProxy("Timeout waiting for answer from proxy");

            if (inBuff[1] != 0)
                throw new SixpExceptionProxy("Proxy logon failed: " + inBuff[1]);
        }

        // Connect request with the IPv4 address of the target
        try {
            // Sends version 5, command 1 (connect), reserved 0, address type 1, the four address
            // bytes and the big-endian port. The reply fills all 10 bytes of inBuff, and status 0
            // means the tunnel is open.
            bw.reset();
            bw.write(5);
            bw.write(1);
            bw.write(0);
            bw.write(1);
            bw.write(ia.getAddress());
            bw.write( portNumToArr(port) );

            outBuff = bw.toByteArray();
            tcpClient.BeginExactBlocked(inBuff.length);
            tcpClient.write(outBuff);
        } catch (IOException e) {
            throw new SixpExceptionProxy("Error writing buffer to server:" + e.getMessage());
        }

        if (!tcpClient.FinishExactBlocked(inBuff, timeoutInMs))
            throw new SixpExceptionProxy("Timeout waiting for answer from proxy");

        if (inBuff[1] != 0)
            throw new SixpExceptionProxy("Proxy connect failed: " + inBuff[1]);
    }
}
