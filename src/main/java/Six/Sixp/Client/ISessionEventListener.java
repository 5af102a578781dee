/*
 * Callbacks through which a session reports errors, connection progress, login and logout, and
 * timing. Each carries the session; the error, connecting, connected and logged-out events also
 * carry the server involved. The isReconnecting flag tells a first connect or login apart from a
 * reconnect.
 */
package Six.Sixp.Client;

// -------------------------------------------------------------------------------------------------
// Interface ISessionEventListener
//
// Receives the events of a sixp session.
// -------------------------------------------------------------------------------------------------
public interface ISessionEventListener
{
    void OnError              (ISession sixpSession, SixpServerSettings server, Error errno, String errorMessage);
    void OnConnecting         (ISession sixpSession, SixpServerSettings connectedServer, boolean isReconnecting);
    void OnConnected          (ISession sixpSession, SixpServerSettings connectedServer, boolean isReconnecting);
    void OnDisconnected       (ISession sixpSession, boolean isReconnecting);
    void OnLoggedIn           (ISession sixpSession, boolean isReconnecting);
    /**
     * Logout also reports an Error and a message giving its cause.
     */
    void OnLoggedOut          (ISession sixpSession, SixpServerSettings disconnectedServer, Error errno, String errorMessage);
    /**
     * Reports elapsed milliseconds for a message id and message type.
     */
    void OnTimingInfo         (ISession sixpSession, long messageId, long messageTypeIdentifier, long dwElapsedMilliseconds);
}
