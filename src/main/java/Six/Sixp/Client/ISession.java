package Six.Sixp.Client;

public interface ISession
{
    int getAverageMessageSize();
    long getNumUpdates();
    long getNumFieldUpdates();

    void  setInactivityTimeout(int timeout);
    int getInactivityTimeout();

    void  setRequestTimeout(int timeout);
    int getRequestTimeout();

    void  setConnectTimeout(int timeout);
    int getConnectTimeout();

    boolean getIsConnected();

    boolean getIsReconnecting();

    boolean getIsLoggedIn();

    LoginType getLoginType();
    long getTotalBytesReceived();

    void Login(ILoginStrategy credentialsProvider) throws SixpExceptionGeneral;
    void LoginAsync(ILoginStrategy credentialsProvider) throws SixpExceptionGeneral;
    void  Connect() throws SixpExceptionConnect;
    void  ConnectAsync() throws SixpExceptionConnect;
    void  setApplicationName(String appName);
    void  Dispose();

    /**
     * Function to create a request.
     * @param prl The requested prl
     * @param format The accept format
     * @param autoRefresh True if this request should be auto refreshed in the background.
     * @param eventListener The event listener to be registered for events on this requester.
     * @return The created request.
     * @throws SixpExceptionNotLoggedIn
     * @throws SixpExceptionInvalidParameter
     */
    IRequest CreateRequest(String prl, AcceptFormat format, boolean autoRefresh,
            IRequestEventListener eventListener) throws SixpExceptionNotLoggedIn, SixpExceptionInvalidParameter;

    ISnapshotRequester CreateSnapshotRequester();
}
