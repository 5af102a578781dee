/*
 * Callbacks for a TCP client's connect, disconnect and received data buffers.
 */
package Six.Sixp.Client;

import java.nio.ByteBuffer;

interface ITcpClientEventListener
{
    void OnDisconnected();

    void OnConnected();

    void OnRead(ByteBuffer data);
}
