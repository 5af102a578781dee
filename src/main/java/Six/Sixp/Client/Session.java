/*
 * Runs one client connection against a list of servers: it opens TCP (directly or through a
 * proxy), exchanges a hello and welcome, logs in, and turns the server's framed byte stream into
 * responses and updates for Request objects kept in _requests by id. Bytes arrive in OnRead and
 * pass through the state machine in analyze, which rebuilds single or multi-part blocks and hands
 * each whole packet to processPacket for routing. Listener events are queued as tasks on the
 * SixDispatcher, and the blocking calls wait on the connect and login ManualResetEvents that the
 * packet handlers set. A one-second service timer checks request timeouts, inactivity and the
 * quarantine of deleted request ids, while the reconnect timer drives reconnect, which moves to
 * the next server and can resubscribe one request at a time. Init must run before any connect,
 * since it stores the servers, creates both timers and starts the dispatcher.
 */
package Six.Sixp.Client;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Receives socket events from its TcpClient and ticks from its two SixTimers, so reading, timer
 * and caller threads all touch the state below; most fields are plain and only some paths take a
 * lock.
 */
class Session
    implements ISession, ITcpClientEventListener, ISixTimerEventListener
{

	/**
	 * Lowest server protocol version that processWelcome accepts, and the number written into the
	 * hello as three digits, so 1 is sent as "001".
	 */
	final int PROTVER_APP_V2 = 1;
	/**
	 * ServiceTimer compares this against milliseconds, so a request leaves quarantine once it has
	 * been deleted for more than 30 * 1000 = 30000 ms.
	 */
	private final int REQUEST_QUARANTINE_TIME = 30; // seconds a deleted request is kept in quarantine

	/**
	 * Partly received multi-part messages keyed by the 7-bit message id read in the Mid1 state;
	 * each buffer is borrowed from _bufferPool and given back when the EOM chunk arrives or when
	 * close runs.
	 */
	private Hashtable<Integer,Buffer> _dataBuffers = new Hashtable<Integer,Buffer>();
	private byte receiveBuffer[] = new byte[4096];
	/**
	 * Reused for every block: the parser first writes the one or two length bytes at index 0 and
	 * up, then overwrites from index 0 with the block payload.
	 */
	private byte parseBuffer[]   = new byte[4096];
	/**
	 * Shared decoder that Init repoints at each whole packet, so a packet's contents are only
	 * valid until the next packet is decoded.
	 */
	private EncodingBuffer _encBuf = new EncodingBuffer();
	/**
	 * Counts timer intervals that saw traffic; every 60th one triggers service().
	 */
	private int serviceCounter;
	/**
	 * Message id of the multi-part block being read, taken from the low 7 bits of the Mid1 byte (0
	 * to 127).
	 */
	int _msg_id;
	/**
	 * Base time from the latest Reset packet, added to Timestamp values decoded in ProcessUpdate.
	 */
	long _reference_time;
	/**
	 * Id allocator used both for message ids of chunked sends and, through quarantine release in
	 * ServiceTimer, for request ids.
	 */
	private EncodingId _messageIds;
	private boolean _IsDisposed; // Set to true when dispose is called 
	private boolean _IsInCallback; // Set to true if in a callback
	/**
	 * Running sum and count of update packet lengths, zeroed in internalConnect and read by
	 * getAverageMessageSize.
	 */
	private long _avgMessageSizeTotal;
	private long _avgMessageSizeCount;
	private Vector<SixpServerSettings> _servers;
	private ProxySettings _proxy ;
	private String _appName = "Not set";
	private String _apiName = "javaapi";
	private BufferPool _bufferPool = new BufferPool();
	/**
	 * Live requests by id; every response and update is routed by looking up its request id here.
	 */
	Hashtable<Integer,Request> _requests = new Hashtable<Integer,Request>();
	/**
	 * Quarantine for deleted requests; their ids stay allocated until ServiceTimer releases them.
	 */
	Vector<Request> _deletedRequests = new Vector<Request>();
	/**
	 * Subscribe requests still to be resent after a reconnect; entries leave one at a time as each
	 * subscribe answer arrives.
	 */
	Hashtable<Integer,Request> _resubscribeList = new Hashtable<Integer,Request>();
	private FieldSets _fieldSets;
	/**
	 * Measures how long no traffic has been seen; ServiceTimer compares its seconds with
	 * _inactivityTimeout.
	 */
	private Stopwatch _inactivityStopWatch = new Stopwatch();
	
	private Object _clientLock = new Object(); // Used to sync sending of commands
	private TcpClient _tcpClient;
	private int _server; //currently used server
	private ReconnectStrategy _reconnectStartegy;
	private ILoginStrategy _loginStrategy;
	/**
	 * Seconds between a disconnect and the next reconnect attempt; disconnected schedules no
	 * reconnect when this is 0 or less.
	 */
	private int _reconnectInterval = 10;
	private long _numUpdates;
	private long _numFieldUpdates;
	/**
	 * Seconds without traffic before ServiceTimer reports an inactivity timeout and drops the
	 * connection.
	 */
	private int _inactivityTimeout = 20;
	/**
	 * Seconds a sent command may wait for its answer before CheckTmoOnOutstandingRequests signals
	 * a timeout to its request.
	 */
	private int _requestTimeout = 10;
	/**
	 * Turned off while a full table is handed to its request, so that time spent in those
	 * callbacks is not counted as idle time.
	 */
	private boolean _inactivityCheckEnabled;
	/**
	 * Activity counter bumped by analyze and processBlock; ServiceTimer swaps it to 0 on every
	 * tick and treats 0 as a tick without traffic.
	 */
	private AtomicInteger _tmoCount;
	private SixTimer _serviceIntervalTimer;
	private SixTimer _reconnectDelayTimer;
	private long _totalBytesRead;
	private LoginType _loginType;
	private Calendar _expiryTime;
	private ISessionEventListener _eventHandler;
	private Client _client;
	/**
	 * Commands sent and not yet answered, each with its send time; guarded by synchronizing on the
	 * vector itself.
	 */
	private Vector<RequestTMOItem> _outStandingrequests;
	/**
	 * Set by close and cleared by internalConnect; while set, ExecuteCommand drops commands and
	 * ServiceTimer does nothing.
	 */
	private boolean _closing;
	private int _connectTimeout = 10;
	private long _numConnects;
	/**
	 * True from internalConnect(true) until reconnect finds it has logged in again or has no login
	 * strategy; Login and LoginAsync then only store a strategy.
	 */
	private boolean _reconnecting;
	private boolean _isConnected;
	/**
	 * Result of the latest connect or login attempt; Connect and Login turn a value other than
	 * NoError into an exception.
	 */
	private ErrorItem _lastError;
	/**
	 * Set by processWelcome, by connect failures and by close, which releases Connect, reconnect
	 * and connectTimeoutTask.
	 */
	private ManualResetEvent _connectDoneEvent;
	private SixDispatcher _dispatcher;
	/**
	 * Guarded by _helloLock so the hello goes out once per connection although both OnConnected
	 * and processWelcome call SendHello.
	 */
	private boolean _helloSent;
	private Object _helloLock = new Object();
	private boolean _isLoggedIn;
	/**
	 * Set when a login answer or login error has been processed; Login, reconnect and
	 * loginTimeoutTask all wait on it.
	 */
	private ManualResetEvent _loggedInDoneEvent;
	/**
	 * Set on the first successful subscribe; reconnect only resubscribes once this is true.
	 */
	private boolean _haveSubcribed;
	
	FieldSets getFieldSets() {
		return _fieldSets;
	}

	SixDispatcher getDispatcher() {
		return _dispatcher;
	}
	/**
	 * Raised by the dispatcher tasks around each listener call; Login and Connect refuse to block
	 * while it is set.
	 */
	void setIsInCallback( boolean flag ) {
		_IsInCallback = flag;
	}
	boolean getIsInCallback() {
		return _IsInCallback;
	}
	
	/**
	 * Builds a "jar:" URL for the manifest next to the given class and reads it, returning null on
	 * any failure. Inside a jar, "jar:file:/a/app.jar!/p/X.class" becomes
	 * "jar:file:/a/app.jar!/META-INF/MANIFEST.MF".
	 */
	private Manifest getManifestFromClass(Class c) {
		
		String className = c.getSimpleName() + ".class";
		String classPath = c.getResource(className).toString();
		
		// Outside a jar the class URL is cut after its last "out/" and a fixed artifact jar path
		// ending in "!" is appended, so the manifest path below is built the same way in both
		// cases.
		if ( !classPath.startsWith("jar")) {
			// not in jar
			classPath = "jar:" + classPath.substring(0,classPath.lastIndexOf("out/")+4) +
					"artifacts/Six_Sixp_Client/Six_Sixp_Client.jar!";
		}
		 
		// Keeps everything up to and including the last "!" and appends the manifest entry path.
		String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) +
		                         "/META-INF/MANIFEST.MF";
      
		// try-with-resources closes the stream; any exception, such as a missing resource or a
		// class URL without "out/", ends in null.
		try (InputStream in = new URL(manifestPath).openStream()) {
			return new Manifest(in);
		}
		catch (Exception e) {
			return null;
		}
	}
	 /**
	  * Same lookup as getManifestFromClass but for the Maven pom.properties entry; outside a jar
	  * the path is cut before "out/" instead of after it. Returns null on any failure.
	  */
	 private Properties getPomPropertiesFromClass(Class c) {
		String className = c.getSimpleName() + ".class";
		String classPath = c.getResource(className).toString();
		String propertyPath = "";
		if ( !classPath.startsWith("jar")) {
			// not in jar
			propertyPath = 
			classPath.substring(0,classPath.lastIndexOf("out/")) + 
			 "META-INF/maven/se.six.sixp/sixpapi/pom.properties";
		}
		else {
		      propertyPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) +
		                         "/META-INF/maven/se.six.sixp/sixpapi/pom.properties";
	    	}
      
		try (InputStream in = new URL(propertyPath).openStream()) {
			Properties p = new Properties();  
			p.load(in);
   			return p;
		}
		catch (Exception e) {
			return null;
		}
	}
	/**
	 * Fills _apiName from pom.properties "version", or else the manifest "Implementation-Version",
	 * as "javaapi_<os> <version>", then _appName from the manifest of the class in the outermost
	 * stack frame. Every exception is swallowed, so the defaults "Not set" and "javaapi" remain
	 * when nothing is found.
	 */
	private void readNameAndVerFromManifest() {
		try {
			// The library's own version is looked up through ProxySettings, a class from the same
			// package.
			Properties p =  getPomPropertiesFromClass(ProxySettings.class);
			if ( p != null ) {
				String tmpName = "javaapi";
				String tmpVer = p.getProperty("version");
				_apiName = tmpName + "_" + DetectOS.getOSasShortStr() + " " + tmpVer;				 
			}
			else {
				Manifest manifest = getManifestFromClass(ProxySettings.class);
				if ( manifest != null )
				{
					Attributes attr = manifest.getMainAttributes();				
					String tmpName = "javaapi";
					String tmpVer = attr.getValue("Implementation-Version");
					_apiName = tmpName + "_" + DetectOS.getOSasShortStr() + " " + tmpVer;
				}
			}
			
			// Get the stack trace
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			// class name of the application that started
			StackTraceElement se = stackTraceElements[stackTraceElements.length-1];		
			// The last stack element is the outermost frame of the calling thread, so its class
			// stands for the application that started it.
			Class s = Class.forName(se.getClassName());
			Manifest manifest  = getManifestFromClass(s);
			if ( manifest != null )
			{
				Attributes attr = manifest.getMainAttributes();				
				String tmpName = attr.getValue("Name");
				String tmpVer = attr.getValue("Implementation-Version");
				_appName = tmpName + " " + tmpVer;				 
			}
		}
		catch (Exception e) {
			
		}
	}
	/**
	 * Compiles the three news XPath expressions once for ConvertNewsXmlToText and throws if that
	 * fails. The dispatcher is created here but only started in Init.
	 */
	Session(Client client) throws SixpExceptionGeneral {
		readNameAndVerFromManifest();
		try {
			// A failure compiling any of the three expressions ends construction with
			// SixpExceptionGeneral.
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			_exprHeadline = xpath.compile("/NewsML/NewsItem/NewsComponent/NewsLines/HeadLine/text()"); 		
			_exprBodyPre = xpath.compile("/NewsML/NewsItem/NewsComponent/ContentItem/DataContent/body/body.content/pre/text()");
			_exprBody = xpath.compile("/NewsML/NewsItem/NewsComponent/ContentItem/DataContent/body/body.content/text()");
		}
		catch (Exception e) {
			throw new SixpExceptionGeneral("Exception setting up compiling xpath: " + e.getMessage());
		}
		
		_numConnects = 0;
		
		_isConnected = false;
		_connectDoneEvent = new ManualResetEvent(false);
		_isLoggedIn = false;
		_loggedInDoneEvent = new ManualResetEvent(false);
		_outStandingrequests = new Vector<RequestTMOItem>(10);
		_IsDisposed = false;
		_lastError  = new ErrorItem(Error.NoError,"");
		_messageIds = new EncodingId();

		_client = client;
		_tmoCount = new AtomicInteger(0);
		_inactivityCheckEnabled = true;
		_inactivityStopWatch = new Stopwatch();
		// The dispatcher takes the client, not the session, so it can log before Init has stored
		// any listener.
		_dispatcher = new SixDispatcher(_client);

	}
	Client getClient() {
		return _client;
	}
   	/**
   	 * Must run before Connect, ConnectAsync or a reconnect, since they index _servers and use the
   	 * timers. The reconnect delay is given in seconds: an interval of 10 gives a 10000 ms timer.
   	 */
   	void Init(Vector<SixpServerSettings> servers,ReconnectStrategy reconnectStartegy, 
   		  int reconnectInterval, ProxySettings proxy, ISessionEventListener eventHandler)
		throws SixpExceptionGeneral, SixpExceptionInvalidParameter {

		// An empty or null server list is refused before any state is changed.
		if (servers == null || servers.size() == 0)
			throw new SixpExceptionInvalidParameter("No server specified");
		_servers = servers;
		_server = 0;

		_proxy = proxy;
		_reconnectStartegy = reconnectStartegy;
		_reconnectInterval = reconnectInterval;
		_eventHandler = eventHandler;

		// The service timer ticks every 1000 ms; timer creation failures become
		// SixpExceptionGeneral.
		try {
			_serviceIntervalTimer = new SixTimer("Service",this,1000);
			_reconnectDelayTimer  = new SixTimer("Reconnect",this,_reconnectInterval * 1000);
		}
		catch (Exception e) {
			throw new SixpExceptionGeneral("Can't create timers (" + e.getMessage() + ")");
		}
		_dispatcher.start(); // only a session that Init accepts has a thread to end
	}
	EncodingId getMessageIds() {
		return _messageIds;
	}
	public void setApplicationName(String appName) {
		this._appName = appName;
	}
	/**
	 * Integer average of update packet lengths since the last connect, or 0 before the first
	 * update; 2500 bytes over 3 packets gives 833.
	 */
	public int getAverageMessageSize() {
		if (_avgMessageSizeCount == 0)
			return 0;
		else
			return (int)(_avgMessageSizeTotal / _avgMessageSizeCount);
	}
	public long getNumUpdates() {
		return _numUpdates;
	}
	public long getNumFieldUpdates() {
		return _numFieldUpdates;
	}
	public void setInactivityTimeout(int timeout) {
		_inactivityTimeout = timeout;
	}
	public int getInactivityTimeout() {
		return _inactivityTimeout;
	}
	public void setRequestTimeout(int timeout) {
		_requestTimeout = timeout;
	}
	public int getRequestTimeout() {
		return _requestTimeout;
	}
	public void setConnectTimeout(int timeout) {
		_connectTimeout = timeout;
	}
	public int getConnectTimeout() {
		return _connectTimeout;
	}
	public boolean getIsConnected() {
		return _isConnected;
	}
	public boolean getIsReconnecting() {
		return _reconnecting;
	}
	public boolean getIsLoggedIn() {
		return _isLoggedIn;
	}
	public LoginType getLoginType() {
		return _loginType;
	}
	public long getTotalBytesReceived() {
		return _totalBytesRead;
	}
	 /**
	  * Blocking login: sends the login command and waits up to the strategy's block timeout for
	  * the answer, then throws if _lastError holds an error.
	  */
	 public void Login (ILoginStrategy loginStrategy ) throws SixpExceptionGeneral {
    	
	    	// Listener callbacks run with this flag set, so a blocking call from inside one is
	    	// refused.
	    	if ( _IsInCallback )
	    		throw new SixpExceptionGeneral("It's not allowed to call a synchronous API method in an API callback method.");


	    	// During a reconnect a second strategy is refused; a first one is only stored, and
	    	// reconnect logs in with it once connected.
	    	if ( _reconnecting )
	    	{
	    		// Reconnection in progress. Don't login
	    		if ( _loginStrategy != null )
	    			throw new SixpExceptionGeneral("Client is reconnecting and will login automatically");
	    		else {
	    			// Store the strategy for the login done at reconnect
	    			_loginStrategy = loginStrategy;
	    			return;
	    		}
	    	}
	    	
	    	_loginStrategy = loginStrategy;
	    	
	    	Request request;
	    	try {
	    		// A request without a prl serves as the login request; its id goes into the login
	    		// packet and the answer is found by it.
	    		request = new Request(this, null, AcceptFormat.None, false,null);
	    	}
	    	catch (SixpExceptionInvalidParameter e)
	    	{
				// A failure building the request is reported through OnError rather than thrown.
				_dispatcher.addSequence(new SessionOnErrorTask(_eventHandler, this, _servers.get(_server), Error.InvalidParameter,"Exception in Login: " + e.getMessage()),"Session.Login");
	    		return;
	    	}
	    	
	    	synchronized(_requests) {
	    		_requests.put(request.getId(), request);
	    	}

	    	// InternalLogin resets _loggedInDoneEvent before sending, so the wait below only ends
	    	// on this attempt's answer.
	    	InternalLogin(request);

	    	// The block timeout is in seconds: 15 becomes a 15000 ms wait. processLoginResponse
	    	// and processError both set the event, so a rejected login returns early and fails at
	    	// the _lastError check.
	    	if ( !_loggedInDoneEvent.waitOne(_loginStrategy.getBlockTimeout() * 1000) ) {
	    		// Timeout
	    		throw new SixpExceptionGeneral("Timeout att login");
	    	}

	        // A failed login with no error stored falls through and returns normally.
	        if ( !_isLoggedIn && _client.GetIsDebugLoggingEnabled() )
	    		_client.Log(LogLevel.Debug, "Session.Reconnect: Failed to login");

	        if ( _lastError.GetError() != Error.NoError ) {
	        // Throw exception with information about error
	        	throw new SixpExceptionGeneral("(" + _lastError.GetError() + ") " + _lastError.GetErrorMsg() );
	        }
	    }

	
	
    /**
     * Non-blocking form of Login: same request and packet, but no wait and no callback check; the
     * outcome arrives through OnLoggedIn or OnError.
     */
    public void LoginAsync(ILoginStrategy loginStrategy) throws SixpExceptionGeneral {
    	
    	if ( _reconnecting )
    	{
    		// Reconnection in progress. Don't login
    		if ( _loginStrategy != null )
    			throw new SixpExceptionGeneral("Client is reconnecting and will login automatically");
    		else {
    			// Store the strategy for the login done at reconnect
    			_loginStrategy = loginStrategy;
    			return;
    		}
    	}
    	
    	_loginStrategy = loginStrategy;
    	if (_client.GetIsDebugLoggingEnabled() )
    		_client.Log(LogLevel.Debug, "Command - LoginAsync begin");

    	Request request;
    	try {
    		request = new Request(this, null, AcceptFormat.None, false,null);
    	}
    	catch (SixpExceptionInvalidParameter e)
    	{
			_dispatcher.addSequence(new SessionOnErrorTask(_eventHandler, this, _servers.get(_server), Error.InvalidParameter,"Exception in LoginAsync: " + e.getMessage()),"Session.LoginAsync");
    		return;
    	}
    	
    	synchronized(_requests) {
    		_requests.put(request.getId(), request);
    	}

    	InternalLogin(request);

    	if (_client.GetIsDebugLoggingEnabled() )
    		_client.Log(LogLevel.Debug, "Command - LoginAsync end");

    }

    /**
     * Disposes every live request, used when the session is disposed or when reconnecting must not
     * resubscribe. Exceptions are logged but do not stop close.
     */
    private void destroyAllRequests() {
    	if ( _client.GetIsDebugLoggingEnabled() )
    		_client.Log(LogLevel.Debug, "session.destroyAllRequests in");

    	try {
	    	Set< Map.Entry< Integer,Request> > s=_requests.entrySet();
	    	Iterator< Map.Entry< Integer,Request> > it = s.iterator();
	    	// The requests are copied into a separate list first so that disposing them does not
	    	// run while the table's own iterator is walking.
	    	ArrayList< Request> toDispose = new ArrayList< Request>(_requests.size());
	    	while( it.hasNext() ){
	    		Map.Entry< Integer,Request> e = it.next();
	    		toDispose.add(e.getValue());
	    	}
	    	// Passes false to DisposeFromSession, the same value every call in this class passes.
	    	for (Request r : toDispose) {
	    		r.DisposeFromSession(false);
	    	}
    	} 
    	catch (Exception e) {
    		_client.Log(LogLevel.Debug, "session.destroyAllRequests Exception occured: " + e.getMessage());
    	}
    	
    	if ( _client.GetIsDebugLoggingEnabled() )
    		_client.Log(LogLevel.Debug, "session.destroyAllRequests out");
    }
	/**
	 * Moves a request from _requests into quarantine and drops any pending timeout for it; unknown
	 * ids are ignored. The id is released later by ServiceTimer.
	 */
	void DeleteRequest(int id) {
		// The id stays taken while the request is in quarantine, so that a late answer reaches no other request
		synchronized(_requests) {
			if ( _requests.containsKey(id) )
			{
				Request r = _requests.get(id);
				_deletedRequests.add(r);
				_requests.remove(id);
				removeRequestFromOutstanding(r); // a request that is gone times out no more
			}
		}
	}

	/**
	 * Tears down one connection: marks closing, stops the service timer, returns partial message
	 * buffers, wakes connect waiters, disposes requests when they will not be reused, reports
	 * OnDisconnected if the welcome had arrived, and finally drops the socket.
	 */
	private void close(boolean fromReadThread, boolean unexpected) {

		if (_client.GetIsDebugLoggingEnabled())
			_client.Log(LogLevel.Debug, "Session.close in");

		// Set first so ExecuteCommand and ServiceTimer stop sending and checking while the rest of
		// the teardown runs.
		_closing = true;
	   	if( _serviceIntervalTimer != null)
    		_serviceIntervalTimer.cancel(); // Cancel the timer   		
    	
    	if (_tcpClient != null)
    	{
    		if (_client.GetIsDebugLoggingEnabled())
    			_client.Log(LogLevel.Debug, "Session.close - Releaseing " + _dataBuffers.size() + " data buffers");
    	
    		// Partial multi-part messages cannot be finished on a new connection, so their buffers
    		// go back to the pool.
    		for (Map.Entry<Integer, Buffer> entry : _dataBuffers.entrySet())
    		{
    			_bufferPool.Release(entry.getValue());
    		}
    		_dataBuffers.clear();
    		// Releases any thread still waiting in Connect or reconnect; _isConnected is still as
    		// before, so such a waiter sees the real outcome.
    		_connectDoneEvent.set();
    		_isLoggedIn = false;
    		try {
	    		// Requests are kept when a resubscribe reconnect may follow; reconnect then resets
	    		// them and resubscribes.
	    		if (_IsDisposed || _reconnectStartegy == ReconnectStrategy.ReconnectNoResubscribe)
	    			destroyAllRequests();

	    		// _isConnected only becomes true in processWelcome, so a connection that never got
	    		// its welcome produces no OnDisconnected. The wait lets the callback finish before
	    		// the socket is closed.
	    		if ( _isConnected )
	    		{
	    			_dispatcher.addSequenceWait(new SessionOnDisconnectedTask(_eventHandler, this, unexpected),"Session.close");
	    		}
    		}
    		catch (Exception e) {}

    		// Cleared after the callback so the listener still sees a connected session during
    		// OnDisconnected.
    		_isConnected = false;
    		
    		try {
				_tcpClient.disconnect();
    		}
    		catch (Exception e1) {}
    		
    		_tcpClient = null;
    		
    	}
    	
    	if (_client.GetIsDebugLoggingEnabled())
    		_client.Log(LogLevel.Debug, "Session.close out");
      
	}
	/**
	 * Closes the connection and, when asked and the interval is positive, arms the reconnect
	 * timer. The timer is cancelled first so that at most one reconnect stays scheduled.
	 */
	private void disconnected(boolean reconnectFlag, boolean fromReadThread, boolean unexpected) {


		// Dispose also passes through here with reconnectFlag false, so a pending reconnect is
		// cancelled and not restarted.
		if ( _reconnectDelayTimer != null )
			_reconnectDelayTimer.cancel();

		close(fromReadThread, unexpected);

		// Dispose passes reconnectFlag false, so a disposed session never schedules another
		// attempt.
		if ( reconnectFlag && _reconnectInterval > 0 )
    	{
			try {
				_reconnectDelayTimer.start();
			}
			catch (Exception e)
			{
				_client.Log(LogLevel.Error, e, "Exception at creating reconnect timer in disconnected");
			}
    	}
	}
    /**
     * Writes one encoded command. Up to LINE_LEVEL_BUF_SIZE bytes go out with their own header in
     * one write; longer payloads are cut into chunks of that size, each with its own header. If
     * the limit were 1000, a 2500-byte payload would go as 1000, 1000 and 500 bytes, the first
     * flagged SOM and the last EOM.
     */
    private void SendBuffer(EncodingBuffer buf) throws IOException  {
        if (buf.Length() > Definitions.LINE_LEVEL_BUF_SIZE)
        {
            // Split large messages into chunks
            boolean first = true;
            // All chunks of one message share this id so the receiver can join them; it is
            // released once the last chunk is written.
            int mid = _messageIds.GetId();
            int pos = 0;
            while (pos < buf.Length())
            {
                // Bytes still to send; the chunk is the smaller of this and the limit.
                int left = buf.Length() - pos;
                int tow = left > Definitions.LINE_LEVEL_BUF_SIZE ? Definitions.LINE_LEVEL_BUF_SIZE : left;
                // The chunk that reaches the end of the payload carries EOM; a payload that fits
                // one chunk is never split here, so the chunked branch always has at least two
                // chunks.
                boolean last = pos + tow >= buf.Length();
                EncodingBuffer eb = new EncodingBuffer(1500);
                eb.Add(buf.GetBuffer(), pos, tow);
                // Flag bits are combined: the first chunk gets SOM, the last gets EOM, and chunks
                // in between get neither.
                eb.CreateHeader((byte)((first ? (byte)ProtocolFlag.SOM.getValue() : 0) | (last ? (byte)ProtocolFlag.EOM.getValue() : 0)), buf.GetMessageType(), mid);

    			// Header and payload are joined into one array so each chunk goes out in a single
    			// write call.
    			ByteArrayOutputStream ms = new ByteArrayOutputStream();
    			ms.write(eb.GetHeader(),0,eb.GetHeaderSize());
    			ms.write(eb.GetBuffer(),0,eb.Length());
    			byte[] buffer = ms.toByteArray();

                _tcpClient.write(buffer);

                pos += tow;
                first = false;
            }
            // An IOException from a write propagates before this line, so the id is only released
            // after a full send.
            _messageIds.ReleaseId(mid);
        }
        else
        {
			ByteArrayOutputStream ms = new ByteArrayOutputStream();
			ms.write(buf.GetHeader(),0,buf.GetHeaderSize());
			ms.write(buf.GetBuffer(),0,buf.Length());
			byte[] buffer = ms.toByteArray();

             _tcpClient.write(buffer);
        }
        
    }
	/**
	 * Returns the uppercase hex SHA-1 of the UTF-8 bytes of s, 40 characters for the 20-byte
	 * digest, or "" if SHA-1 or UTF-8 is not available.
	 */
	private String SHA1_HashString(String s) {

		MessageDigest cript  = null;
		try {
			cript = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e) {
			return "";
		}

		cript.reset();
		try {
			cript.update(s.getBytes("utf8"));
		}
		catch (UnsupportedEncodingException e) {
			return "";
		}
		byte[] result = cript.digest();
        String h = "";
        for (byte b : result)
        {
                // A Java byte is signed; without the mask, byte -1 would be formatted by %02X as
                // FFFFFFFF, while -1 + 256 = 255 gives "FF".
                int c = b;
                if (c < 0) // Mask the signed bytes
                    c = 256 + c;
                h += String.format("%02X", c );
        }
        return h;
	}
	/**
	 * Local host name for the login packet, or "Unknown" when it cannot be resolved.
	 */
	private String getHostName() {
		String hn;
		try {
			hn = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hn = "Unknown";
		}
		return hn;
	}
	/**
	 * Sends the hello once per connection. OnConnected and processWelcome both call this; the
	 * flag, reset in internalConnect, is tested and set under the lock so only the first caller
	 * sends.
	 */
	private void SendHello() {
		synchronized(_helloLock) {
		
			// The flag is set before sending, so a failed send is not retried on this connection.
			if (_helloSent)
				return;
	
			_helloSent = true;
	        EncodingBuffer buf = new EncodingBuffer(1000);
	       
	        String tmpService  = _servers.get(_server).getService();
	        
	        if ( tmpService == null )
	        	tmpService = "";
	        
	        // The text is the fixed prefix, the version as three digits and the service
	        // left-aligned and padded with spaces to at least 30 characters; service "abc" becomes
	        // prefix + "001" + "abc" + 27 spaces. A null service is sent as 30 spaces.
	        String hello = String.format("SIXPV2%03d%-30s",PROTVER_APP_V2,tmpService);
        
        	try {
        		buf.Add(hello.getBytes("UTF-8"));
        	}
        	catch (UnsupportedEncodingException e) {
	            _client.Log(LogLevel.Error, "SendHello - Exception encoding");
				buf.Add(hello.getBytes());
	        }
        	// A single-block command, so -1 is passed as message id, as for every single-block
        	// command in this class.
        	buf.CreateHeader((byte)ProtocolFlag.SINGLE.getValue(), (byte)ClientCommand.Hello.getValue(), -1);
	        try {
	        	SendBuffer(buf);
	        }
	        catch (IOException e) {
	        	_client.Log(LogLevel.Debug, "SendHello - Exception Sending ");
	        }

	        
		}
	}
	/**
	 * Encodes and sends a login for the given request and arms the login watchdog. The packet
	 * holds the request id, a 64-bit value 1, four strings chosen by credential type, then the
	 * application and API names; passwords are sent only as their SHA-1 hex.
	 */
	private void InternalLogin(Request request) {

		
		// Reset before sending so a set from an earlier attempt cannot end the new wait.
		_loggedInDoneEvent.reset();
		// The watchdog waits on the same event for the block timeout and, if it is still unset,
		// reports a timeout and disconnects with reconnect.
		_dispatcher.addParallell(new loginTimeoutTask());
		_lastError.SetError(Error.NoError);
		_lastError.SetErrorMsg("");
	
    	try {
		    	
            EncodingBuffer buf = new EncodingBuffer(1000);
            // The request id comes first so processLoginResponse can find the request.
            buf.AddInt(request.getId());
            buf.AddUInt64(1); // LCookie
            
            LoginCredentials cred = _loginStrategy.getCredentials();
            // Four strings follow in each case. Password: user, hash, host, empty. Ticket: ticket,
            // empty, host, workstation id. Emergency: user, hash, host, workstation id.
            switch (cred.getType()) {
            	case Password:
            		buf.AddString(cred.getUserName());
            		buf.AddString(SHA1_HashString(cred.getPassword()));
            		buf.AddString(getHostName());
            		buf.AddString("");
            	    if (_client.GetIsDebugLoggingEnabled() )
            	    	_client.Log(LogLevel.Debug, "Command - Login: Classic ID:%d userid:%s",request.getId(), cred.getUserName());
            	  	break;
            	case Ticket:
            		buf.AddString(cred.getTicket());
            		buf.AddString("");
            		buf.AddString(getHostName());
            		buf.AddString(cred.getWorkstationId());
            	    if (_client.GetIsDebugLoggingEnabled() )
            	    	_client.Log(LogLevel.Debug, "Command - Login: Ticket ID:%d wid:%s",request.getId(), cred.getWorkstationId());
            		break;
            	case Emergency:
            		buf.AddString(cred.getUserName());
            		buf.AddString(SHA1_HashString(cred.getPassword()));
            		buf.AddString(getHostName());
            		buf.AddString(cred.getWorkstationId());
            	    if (_client.GetIsDebugLoggingEnabled() )
            	    	_client.Log(LogLevel.Debug, "Command - Login: Emergency ID:%d userid:%s wid:%s",request.getId(), cred.getUserName(), cred.getWorkstationId());
            		break;
            	default:
            		request.DisposeFromSession(false);
        			_dispatcher.addSequence(new SessionOnErrorTask(_eventHandler, this, _servers.get(_server), Error.InvalidParameter,"Unknown login type in login credentials"),"Session.InternalLogin");
            		return;
            }
            
            buf.AddString(_appName);
            buf.AddString(_apiName);
            buf.CreateHeader((byte)ProtocolFlag.SINGLE.getValue(), (byte)ClientCommand.Login.getValue() , -1);
            // ExecuteCommand also registers the request for the request timeout check.
            ExecuteCommand(request, buf);
        }
        catch (Exception e) {
        	// On any encoding or send failure the login request is disposed and the problem is
        	// reported through OnError.
        	request.DisposeFromSession(false);
			_dispatcher.addSequence(new SessionOnErrorTask(_eventHandler, this, _servers.get(_server), Error.InvalidParameter,"Exception in InternalLogin: " + e.getMessage()),"Session.InternalLogin");
        }
	    
	}
	/**
	 * Runs on the reconnect timer. Resets all requests, clears cached field sets, moves to the
	 * next server, connects, logs in with the stored strategy and, when resubscribing is wanted,
	 * starts resending subscriptions one at a time. Any exception schedules another attempt
	 * through disconnected.
	 */
	private void reconnect(SixTimer sender)
	{
		if (_client.GetIsDebugLoggingEnabled())
			_client.Log(LogLevel.Debug, "Session.Reconnect");
		
		// Invalidate all requests 
		synchronized(_requests) {
			// Each request is reset so it can be sent again on the new connection.
			Set< Map.Entry< Integer,Request> > s=_requests.entrySet();
			Iterator< Map.Entry< Integer,Request> > it = s.iterator();
			while( it.hasNext() ){
				Map.Entry< Integer,Request> e = it.next();
				e.getValue().reset();
			}
		}
		
		// Field sets belong to a connection; OnConnected creates an empty set for the new one.
		if ( _fieldSets != null )
			_fieldSets.Clear();
		
		// Servers are tried in turn: with three servers the index goes 0, 1, 2, 0.
		_server++; // Move on to the next server in the list
		if ( _server >= _servers.size() )
			_server = 0;

		try {
			internalConnect(true);
	        // A connect timeout is only logged here; connectTimeoutTask waits on the same event
	        // and calls disconnected, which arms the next attempt.
	        if (!_connectDoneEvent.waitOne(_connectTimeout * 1000)) {
	        	// Timeout
	        	if (_client.GetIsDebugLoggingEnabled())
	        		_client.Log(LogLevel.Debug, "Session.Reconnect: timeout at tcp/ip connect");
	        	return;
	        }
	        // The event was set without a welcome, for example by close or a version error.
	        if ( !_isConnected ) {
	        	if (_client.GetIsDebugLoggingEnabled())
	        		_client.Log(LogLevel.Debug, "Session.Reconnect: failed to connect");
	        	return;
	        }
	        // With no strategy the session stays connected but not logged in.
	        if ( _loginStrategy == null ) {
	        	if (_client.GetIsDebugLoggingEnabled())
	        		_client.Log(LogLevel.Debug, "Session.Reconnect: No login strategy");
	        	_reconnecting = false; // connected again and nothing to log in: the reconnect is done
	        	return;
	        }


	    	Request request;
	    	try {
	    		request = new Request(this, null, AcceptFormat.None, false,null);
	    	}
	    	catch (SixpExceptionInvalidParameter e)
	    	{
	    		_dispatcher.addSequence(new SessionOnErrorTask( _eventHandler,this, _servers.get(_server),Error.InvalidParameter,"Exception in reconnect: " + e.getMessage()),"Session.reconnect");
	    		return;
	    	}
	    	synchronized(_requests) {
    			_requests.put(request.getId(), request);
    		}
	        // The login waits for the block timeout; a timeout is only logged, since
	        // loginTimeoutTask handles disconnecting.
	        InternalLogin(request);
	        if ( !_loggedInDoneEvent.waitOne(_loginStrategy.getBlockTimeout() * 1000) && _client.GetIsDebugLoggingEnabled() ) {
	        	// Timeout
	        	_client.Log(LogLevel.Debug, "Session.Reconnect: timeout at login");
	        }

	        // Without a login, _reconnecting stays true; a new attempt comes from loginTimeoutTask
	        // or a later disconnect.
	        if ( !_isLoggedIn ) {
	        	if (_client.GetIsDebugLoggingEnabled())
	        		_client.Log(LogLevel.Debug, "Session.Reconnect: Failed to login");
	        }
	        else {
	        	_reconnecting = false; // logged in again: the reconnect is done
	        	// We are logged in. Are we to resubscribe?
	        	if ( _reconnectStartegy == ReconnectStrategy.ReconnectResubscribe && _haveSubcribed)
	        	{
	        		// Only subscribe requests not in error state are resent.
	        		Vector<Request> reList = new Vector<Request>();
	        		synchronized(_requests) {
	        			Set< Map.Entry< Integer,Request> > s=_requests.entrySet();
	        			Iterator< Map.Entry< Integer,Request> > it = s.iterator();
	        			while( it.hasNext() ){
	        				Map.Entry< Integer,Request> e = it.next();
	        				Request rr = e.getValue();
	        				if ( rr.getCmd() == Request.CmdType.Subscribe && !rr.getIsInErrorState())
	        				reList.add(rr);
	        			}
	        		}
	        		
	        		if (_client.GetIsDebugLoggingEnabled())
	        			_client.Log(LogLevel.Debug, "Session.Reconnect: OK. Resubscribing synchronously ");
	        		
	        		// The list is rebuilt from scratch so entries left from an earlier reconnect
	        		// are dropped.
	        		_resubscribeList.clear();
	        		for (Request rr : reList) {
	        			_resubscribeList.put(rr.getId(), rr);
	        		}
	        		// Only the first request is sent here; ProcessGetResponse sends the next one
	        		// after each subscribe answer, so one resubscribe is in flight at a time.
	        		Request r = getNextToResubscribe();
	        		if ( r!= null )
	        			r.ExecuteAsync();
	        	}
	        	else {
	        		if (_client.GetIsDebugLoggingEnabled())
	        			_client.Log(LogLevel.Debug, "Session.Reconnect: OK. No resubscribing");
	        	}
	        }
		}
		catch (Exception e2) {
            // Any exception in the sequence drops the connection and arms the reconnect timer
            // again.
            _client.Log(LogLevel.Error, "Session.Reconnect failure.",e2);
			disconnected(true, false, true);
		}
	}
	/**
	 * Removes one id from the resubscribe list; ids not in it, such as those of ordinary
	 * subscribes, are ignored.
	 */
	private void removeFromResubscribe(int subscrId) {

		if ( _resubscribeList.size() == 0 )
			return;
		if ( !_resubscribeList.containsKey(subscrId) )
			return;
		if (_client.GetIsDebugLoggingEnabled())
			_client.Log(LogLevel.Error, "removeFromResubscribe: removing " + subscrId);
		_resubscribeList.remove(subscrId);
	}
	/**
	 * Returns whichever pending entry the Hashtable iterator yields first, or null when none
	 * remain. The entry is not removed here but when its subscribe answer arrives, so until then
	 * the same request would be picked again.
	 */
	private Request getNextToResubscribe() {
		if ( _resubscribeList.size() > 0) {
			// Pick the next in list
			Set<Map.Entry<Integer, Request>> s = _resubscribeList.entrySet();
			Iterator<Map.Entry<Integer, Request>> it = s.iterator();
			if (it.hasNext()) {
				Map.Entry<Integer, Request> e = it.next();
				if (_client.GetIsDebugLoggingEnabled())
					_client.Log(LogLevel.Debug, "Sync resubscribe next: " + e.getValue().getId());
				return e.getValue();
			}
		}
		return null;
	}
	/**
	 * Starts a TCP connection to the current server or to the proxy, after resetting
	 * per-connection state and giving OnConnecting a chance to run. Returns at once while a
	 * TcpClient exists. On a connect failure it records the error, wakes waiters, drops the client
	 * and throws SixpExceptionConnect.
	 */
	private void internalConnect(boolean reconnect) throws SixpExceptionConnect {

		// A non-null _tcpClient means a connection is open or in progress; close sets it back to
		// null.
		if ( _tcpClient != null )
			return; // already connected

		// The parser starts at a frame header so bytes left over from a previous connection are
		// not joined to new frames.
		_state = TransportState.Header;    	
        // maybe we should check that we are not logged in and not in the process of
        // logging in
    	if ( _client.GetIsDebugLoggingEnabled() )
    		_client.Log(LogLevel.Debug,"Session.connect reconnect=" + reconnect + " proxy=" + (_proxy != null)); 

    	// Each connection needs its own hello, welcome, login result and size average, so all of
    	// these are reset together.
    	_helloSent = false;
    	_lastError.SetError(Error.NoError);
    	_lastError.SetErrorMsg("");
    	_closing = false;
    	_isConnected = false;
    	_connectDoneEvent.reset();
    	_loggedInDoneEvent.reset();
    	_reconnecting = reconnect;
    	_avgMessageSizeCount = 0;
    	_avgMessageSizeTotal = 0;
        
  	   	// The wait lets OnConnecting finish before the socket is opened.
  	   	_dispatcher.addSequenceWait(new SessionOnConnectingTask( _eventHandler,this,_servers.get(_server), _loginStrategy != null && _reconnecting),"session.internalConnect");
  	   	
    	// The TcpClient reports back through OnConnected, OnRead and OnDisconnected on this
    	// object.
    	_tcpClient = new TcpClient(_client, this);
    	// Watchdog started before connecting so a connect that never completes still ends in
    	// disconnected.
    	_dispatcher.addParallell(new connectTimeoutTask());
    	try {
    		// With a proxy the socket goes to the proxy; OnConnected then asks the proxy to reach
    		// the real server.
    		if ( _proxy != null ) {
    			_tcpClient.connect(_proxy.GetAddress(),_proxy.GetPort());
    		}
    		else {
    			SixpServerSettings ss = _servers.get(_server);    				
    			_tcpClient.connect(ss.getAddress(),ss.getPort());
    		}
    	}
    	catch (Exception e) {
    		_client.Log(LogLevel.Debug,"Exception at internalConnect:" + e.getMessage());
    	     _lastError.SetError(Error.Connect);
    	     _lastError.SetErrorMsg(e.getMessage());
    		_connectDoneEvent.set();
    		if ( _tcpClient != null )
    		{
    			try {
    				_tcpClient.disconnect();		
    			}
    			catch (Exception n) { }
    			_tcpClient = null;
    		}
    		throw new SixpExceptionConnect(e.getMessage());
    		   
    	}

    	
	}
	/**
	 * Blocking connect: waits up to the connect timeout for the welcome, then throws if _lastError
	 * holds an error. With the default 10 seconds the wait is 10000 ms.
	 */
	public void Connect() throws SixpExceptionConnect {
    	
    	// A blocking call from inside a listener callback is refused.
    	if ( _IsInCallback )
    		throw new SixpExceptionConnect("It's not allowed to call a synchronous API method in an API callback method.");

    	internalConnect(false);
    	
        // The event is set after OnConnected has run, so a successful Connect returns only after
        // that callback.
        if (!_connectDoneEvent.waitOne(_connectTimeout * 1000)) {
        	// Timeout
        	throw new SixpExceptionConnect("Timeout att connect");
        }
       // Not connected with no error stored is only logged; the method then returns normally.
       if ( !_isConnected ) {
        	if (_client.GetIsDebugLoggingEnabled())
        		_client.Log(LogLevel.Debug, "Session.Reconnect: failed to connect");
        }

        // Throw exception with information about error
       if ( _lastError.GetError() != Error.NoError)
        	throw new SixpExceptionConnect("(" + _lastError.GetError() + ") " + _lastError.GetErrorMsg() );
        
	}
	/**
	 * Non-blocking connect: the outcome arrives through OnConnected, or OnError when the watchdog
	 * times out; only an immediate socket failure is thrown.
	 */
	public void ConnectAsync() throws SixpExceptionConnect {
    	internalConnect(false);
	}

	/**
	 * Periodic upkeep: empties the buffer pool about once every 60 active timer intervals.
	 */
	private void service()
	{
		_bufferPool.Clear();
	}
    /**
     * Feeds received bytes through the frame parser. A frame is a header byte whose low 4 bits
     * give the type, 0x20 choosing a two-byte length and type Long taking the real type from the
     * next byte, then the length, a message id byte unless SINGLE is set, and the payload. A byte
     * of 0xFF in header position is a keep-alive and is skipped.
     */
    private void analyze(ByteBuffer buf)
    {
        // Service every minute
    	
        int tc = _tmoCount.addAndGet(1);
        
        // The counter is zeroed on every ServiceTimer tick, so only the first bump in an interval
        // gets 1 and serviceCounter counts intervals that had traffic.
        if (tc == 1) // First change will activate service 
        {
            serviceCounter++; 
            if (serviceCounter >= 60)
            {
                serviceCounter = 0;
                service();
            }
        }
        
        // The loop reads exactly the remaining bytes, so the whole buffer is consumed.
        int length = buf.remaining();
        
        _totalBytesRead += length;
       
        try {

	        for(int k = 0; k < length; k++) {
	    		
	    		// Masked to 0 to 255 for comparisons, while the raw byte is kept for storing.
	    		byte bc = buf.get();
	    		int ic = bc&0xFF;
	    		
	            switch (_state)
	            {
	                // Bytes parse across calls: the state and counters live in fields, so a frame
	                // may be split over several reads.
	                case Header:
	                    // A keep-alive leaves the state at Header so the next byte is read as a
	                    // header.
	                    if (ic != 0xFF) // keep alive
	                    {
	                        _flags = ic;
	                        _len = 0;
	                        _hpos = 0;
	                        _rpos = 0;
	                        // Header bit 0x20 selects two length bytes, allowing lengths up to
	                        // 65535 instead of 255.
	                        _lenBytes = ((_flags & 0x20) != 0) ? 2 : 1;
	                       
	                        try {
	                        	// An unknown type is logged and the break leaves the state at
	                        	// Header, so the next byte is tried as a header.
	                        	_message_type = ServerCommand.fromInt(_flags & 0x0F);
	                        }
	                        catch(SixpExceptionInvalidParameter e1) {
	                        	_client.Log(LogLevel.Error,"Session.Analyze: " + e1.getMessage());
	                        	break;
	                        }
	                        
	                        // Type Long means the real type is in the next byte.
	                        _state = _message_type == ServerCommand.Long ? TransportState.Mtype : TransportState.Length;
	                    }
	                    break;
	                // Only the low 4 bits of this byte are used; an unknown type drops back to
	                // Header.
	                case Mtype:
	                   try {
	                	   _message_type = ServerCommand.fromInt((ic&0xF));
	                   }
	                   catch(SixpExceptionInvalidParameter e1) {
	                	   _client.Log(LogLevel.Error,"Session.Analyze: " + e1.getMessage());
	                	   _state = TransportState.Header;
	                	   break;
	                   }
	                   _state = TransportState.Length;
	                	
	                    break;
	                // Length bytes are stored at the start of parseBuffer until all have arrived.
	                case Length:
	                    parseBuffer[_hpos++] = bc;
	                    // Little-endian: bytes 0x2C then 0x01 give 0x012C = 300.
	                    if (_hpos == _lenBytes) // Now we know the length
	                      {
	                        if (_lenBytes == 1)
	                            _len = parseBuffer[0] & 0xFF;
	                        else
	                            _len = (parseBuffer[1] & 0xFF) << 8 | (parseBuffer[0] & 0xFF);
	                         // Single blocks go straight to data; chunked blocks have a message id
	                         // byte first.
	                         _state = ((_flags & ProtocolFlag.SINGLE.getValue()) == ProtocolFlag.SINGLE.getValue()) ? TransportState.Data : TransportState.Mid1;
	                      }
	                    break;
	                // The id byte must have its top bit set; its low 7 bits are the id. Anything
	                // else is a protocol error that is reported and drops the connection with
	                // reconnect.
	                case Mid1:
	                    if ((ic & 0x80) != 0)
	                    { 
	                        _msg_id = ic&0x7F;
	                        _state = TransportState.Data;
	                    }
	                    else
	                    {
	                        // Raise an error
			        		_dispatcher.addSequence(new SessionOnErrorTask(_eventHandler, this, _servers.get(_server), Error.General,"Protocol error: mid"),"Session.analyze");
	                        disconnected(true, true, true);
	                    }
	                    break;
	                // Payload is written from index 0; when the counted length reaches 0 the block
	                // is handed on and parsing restarts at Header.
	                case Data:
	
	                	// We have a block
	                    parseBuffer[_rpos++] = bc;
	                   
	                    _len--;
	                    if ( _len == 0 )
	                    {
	                    	processBlock(parseBuffer, _rpos);
	                        _state = TransportState.Header; 
	                    }
	                    break;
	                default:
	                	break;
	            }
			} 
        }
        catch (Exception e1) {
        // Protocol error raise an error
        	 _dispatcher.addSequence(new SessionOnErrorTask(_eventHandler, this, _servers.get(_server), Error.General,"Protocol error: " + e1.getMessage()),"Session.analyze");
             disconnected(true, true, true);

        }
		
    	
    }
    
    /**
     * Handles one complete block. A SINGLE block is decoded at once. A chunk is appended to the
     * buffer for its message id; the first chunk takes a pool buffer and records the command, and
     * the EOM chunk triggers decoding of the joined bytes, after which the buffer goes back to the
     * pool.
     */
    private void processBlock(byte[] data, int length)
    {

        // The flags tested are those of the current header, still in _flags.
        if ((_flags & ProtocolFlag.SINGLE.getValue()) == ProtocolFlag.SINGLE.getValue())
        {
            // We have a full chunk
            _encBuf.Init(data, length);
            processPacket(_message_type, _encBuf);
            // Do some cleanup
            int tc = _tmoCount.addAndGet(1);
            if (tc == 1) // First change will activate service 
            {
                serviceCounter++; 
                if (serviceCounter >= 60)
                {
                    serviceCounter = 0;
                    service();
                }
            }
        }
        else
        {
        	// Chunks of different message ids can interleave, since each id collects into its own
        	// buffer.
        	Buffer buf;
            // The command recorded from the first chunk is used for the whole message; later chunk
            // headers only add bytes.
            if (!_dataBuffers.containsKey(_msg_id))
            {
                buf = _bufferPool.Get(length);
                _dataBuffers.put(_msg_id, buf);
                buf.Pos = 0;
                buf.Command = _message_type.getOrdinal();
            }
            else 
            {
                buf = _dataBuffers.get(_msg_id);
                // The buffer grows to hold everything so far plus this chunk, and the copy below
                // appends at Pos.
                buf.Resize(buf.Pos + length);
            }
            System.arraycopy(data,0,buf.Data, buf.Pos, length);
            buf.Pos += length;
            // The last chunk decodes the message; a failing command conversion skips decoding but
            // the buffer is still released.
            if ((_flags & ProtocolFlag.EOM.getValue()) != 0)
            {
                // Process
                _encBuf.Init(buf.Data, buf.Pos);
	        	try {
					processPacket(ServerCommand.fromInt(buf.Command), _encBuf);
		            // Do some cleanup
		            int tc = _tmoCount.addAndGet(1);
		            if (tc == 1) // First change will activate service 
		            {
		                serviceCounter++; 
		                if (serviceCounter >= 60)
		                {
		                    serviceCounter = 0;
		                    service();
		                }
		            }
	        	} catch (SixpExceptionInvalidParameter e1) {}
                // Removing the entry lets the same id start a new message later.
                _dataBuffers.remove(_msg_id);
                _bufferPool.Release(buf);
            }
        }

    }

    
    /**
     * Routes a whole packet to its handler by command type; types without a case are ignored.
     */
    void processPacket(ServerCommand type, EncodingBuffer buf)
    {
    	switch(type)
    	{
    		case Welcome:
    			processWelcome(buf);
    			break;
    		case LoginResponse:
    			processLoginResponse(buf);
    			break;
    		case LogoutResponse:
    			ProcessLogoutResponse(buf);
    			break;
    		case GetResponse:
    			ProcessGetResponse(buf);
    			break;
    		case SubscribeResponse:
    			ProcessSubscribeResponse(buf);
    			break;
    		case UnsubscribeResponse:
    			ProcessUnsubscribeResponse(buf);
    			break;
    		case Disconnected:
    			ProcessDisconnected(buf);
    			break;
    		case Reset:
    			ProcessReset(buf);
    			break;
    		case Update:
    			ProcessUpdate(buf);
    			break;
    		case Clear:
    			ProcessClear(buf);
    			break;
    		case Ping:
    			ProcessPing(buf);
    			break;
    		case Status:
    			ProcessStatus(buf);
    			break;
    		default:
    			break;
    	}
    }
    /**
     * Answers a server ping with a PingResponse carrying the same request id, then reports timing
     * values to the listener. Ping time, delay and queue size are each read only if bytes remain,
     * else they stay 0.
     */
    private void ProcessPing(EncodingBuffer buf) {
    	
    	long pingtime = 0;
    	long delaytime = 0;
    	long queuesize = 0;
        
    	// The request id is always present and is echoed back unchanged.
    	buf.GetInt();
    	final int reqid = buf.Int_result;
		if ( !buf.GetEof()) {
            buf.GetUInt64();
            pingtime = buf.Long_result;
		}
		if ( !buf.GetEof()) {
            buf.GetUInt64();
            delaytime = buf.Long_result;
		}
		if ( !buf.GetEof()) {
            buf.GetUInt64();
            queuesize = buf.Long_result;
		}
            
        // The reply goes out with SendBuffer directly, not through ExecuteCommand, so it is not
        // tracked for timeouts.
        EncodingBuffer sbuf = new EncodingBuffer(100);
        sbuf.AddInt(reqid);
        sbuf.CreateHeader((byte)ProtocolFlag.SINGLE.getValue(), (byte)ClientCommand.PingResponse.getValue(), -1);
    	try {
    		SendBuffer(sbuf);
    	}
    	catch(IOException e) {
			_dispatcher.addSequence(new SessionOnErrorTask(_eventHandler, this, _servers.get(_server), Error.General,"Error sending ping response"),"Session.ProcessPing");
    		return;
    	}
        // The listener is called directly here, not through a dispatcher task, and without the
        // in-callback flag.
        if (_eventHandler != null )
        	_eventHandler.OnTimingInfo(this,pingtime,delaytime,queuesize);
          
		
	}
	private void ProcessStatus(EncodingBuffer buf) {
    	// Not used, placeholder
	}

	/**
	 * Reads the error text and delivers the error. For ordinary requests it is signalled to the
	 * request unless already deleted. For the login it is stored in _lastError for Login to throw
	 * and reported through OnError, and the login event is always set so waiters wake.
	 */
	private void processError(Message msg, EncodingBuffer buf) {

			
		// A null text becomes "" so later code never meets a null message.
		buf.GetString();
	    if (!buf.IsNull_result)
	        msg.Response = buf.String_result;
	    else
	        msg.Response = "";
        
	    try {
	    	if ( msg.request.getCmd() != Request.CmdType.Login)
	    	{
				if ( _client.GetIsDebugLoggingEnabled() )
					_client.Log(LogLevel.Debug, "Command - Req: ID:%d Failed FS:%b SUB:%b RES:%d %s",msg.request.getId(), msg.request.getIsFieldSetGet(),msg.request.getIsSubscription(), msg.Result, msg.request.getPrl());
	
	            // all errors from services are delivered directly to requests
	            Error errno = Error.fromInt(msg.Result);
	            // A request deleted while its command was in flight gets no callback.
	            if ( !msg.request.GetIsDeleted() ) {
	            	msg.request.SignalErrorWait(errno, msg.Response);
	            }
	    	}
	    	else {
	    		try {
	    			if ( _client.GetIsDebugLoggingEnabled() )
	    				_client.Log(LogLevel.Debug, "Command - Login: ID:%d Failed: (%d) %s", msg.request.getId(),msg.Result, msg.Response);
		    		Error errno = Error.fromInt(msg.Result);
		    		_lastError.SetError(errno);
		    		_lastError.SetErrorMsg(msg.Response);
		    		if (_eventHandler != null)
		    		{
		    			if ( !msg.request.GetIsDeleted() )
		    				_dispatcher.addSequence(new SessionOnErrorTask(_eventHandler,this, _servers.get(_server),errno,msg.Response),"Session.processError");
		    		}
	    		}
	    		finally {
	    			// In a finally block, so even a failure while reporting still releases Login
	    			// and reconnect.
	    			_loggedInDoneEvent.set();
	    		}
        	} 
	    			
	    }
	    catch(Exception ex) {
		     _client.Log(LogLevel.Error, ex,"Session.ProcessError exception.");
	    }
	}

    /**
     * Returns null for unknown ids, including ids of requests moved into quarantine.
     */
    private Request findRequest(int subscrId)
    {
    	
    	if ( !_requests.containsKey(subscrId) )
    		return null;
    	else
    		return _requests.get(subscrId);
    	
     
    }
    /**
     * Handles the server greeting: reads protocol name and version, refuses versions below
     * PROTVER_APP_V2, and otherwise marks the session connected. Version 0 gives "Server reports
     * protocol version 0. 1 required".
     */
    private void processWelcome(EncodingBuffer buf)
    {
        buf.GetString();
        String protocol;
        if (buf.IsNull_result)
            protocol = "";
        else
            protocol = buf.String_result;
        // Read after the name; if the name is null the protocol is logged as "".
        buf.GetUInt64();
        long version = buf.Long_result;

        if (_client.GetIsDebugLoggingEnabled())
        	_client.Log(LogLevel.Debug,"ProcessWelcome Prot: %s Ver: %d",protocol,version);

        // On refusal _isConnected stays false, so Connect sees the stored error and throws.
        if (version < PROTVER_APP_V2) // depending on current version requirement
        {
            if (_eventHandler != null)
        		_dispatcher.addSequence(new SessionOnErrorTask(_eventHandler,this, _servers.get(_server),Error.ServerVersionNotSupported,"Server reports protocol version " + version + ". " + PROTVER_APP_V2 + " required"),"Session.processWelcome");
            _lastError.SetError(Error.ServerVersionNotSupported);
  			_lastError.SetErrorMsg("Server reports protocol version " + version + ". " + PROTVER_APP_V2 + " required");
            // Set without OnConnected, so waiters see the version error.
            _connectDoneEvent.set();
            return;
        }
        else
        {
        	// The hello may already have gone out from OnConnected; SendHello then does nothing.
        	SendHello();
        	_isConnected = true;
        	// OnConnected runs and finishes before the event below wakes Connect.
        	_dispatcher.addSequenceWait(new SessionOnConnectedTask( _eventHandler,this,_servers.get(_server), _loginStrategy != null && _reconnecting),"session.processWelcome");
    	  	_connectDoneEvent.set();
	    	_numConnects++;
        }
    }

    /**
     * Handles the login answer. On result 0 it reads version, optional expiry and login type,
     * marks the session logged in, reports OnLoggedIn and wakes waiters. Any other result goes to
     * processError.
     */
    private void processLoginResponse(EncodingBuffer buf)
    {
    	buf.GetInt();
    	int reqid = buf.Int_result;
    	
    	Message msg = new Message();
	 	msg.request = findRequest(reqid);
	 	
	 	if (msg.request == null)
	 	{
	 		if (_client.GetIsDebugLoggingEnabled())
	 			_client.Log(LogLevel.Error, "processLoginResponse: Could not find request belonging to " + reqid);
		 	_dispatcher.addSequence(new SessionOnErrorTask( _eventHandler,this, _servers.get(_server),Error.General,"processLoginResponse: Could not find request belonging to " + reqid),"Session.processLoginResponse");
	 		return;
	 	}

	 	// Answered, so the request timeout check must no longer fire for it.
	 	removeRequestFromOutstanding(msg.request);

	 	buf.GetInt();
	    msg.Result = buf.Int_result;


			// 0 means success; any other value is an error code for Error.fromInt.
			if (msg.Result == 0)
	        {
				if (_client.GetIsDebugLoggingEnabled())
					_client.Log(LogLevel.Debug, "Command - Login: ID:%d OK", msg.request.getId());

	            // Version
				buf.GetInt();
				// The version is read to step past it; it is not used further.
				int version = buf.Int_result;
				// Expiry
				if ( !buf.GetEof() ) {
					buf.GetDateTime(0);
					_expiryTime = buf.Cal_result;
				}

				// The login type comes after the optional expiry; if the expiry is missing the
				// buffer is at its end before this read.
				buf.GetInt();
				try {
					_loginType = LoginType.fromInt(buf.Int_result);
				}
				catch(SixpExceptionInvalidParameter e /* in case of error on enum type*/) {
					_client.Log(LogLevel.Error,"Session.processLoginResponse id:" + msg.request.getId() + "  :" + e.getMessage());
					_dispatcher.addSequence(new SessionOnErrorTask( _eventHandler,this, _servers.get(_server),Error.InvalidParameter,"Unhandled logintype received " + buf.Int_result),"Session.processLoginResponse");
					// An unknown type still wakes waiters; _isLoggedIn stays false, so Login
					// reports a failure.
					_loggedInDoneEvent.set();
					msg.request.DisposeFromSession(false);
					return;
				}
				
				// Set before the event below so a woken Login sees the new value.
				_isLoggedIn = true;
				if (_eventHandler != null)
	            {
	            	// We have the event handler
	            	// Install the delayed callback
					msg.request.DisposeFromSession(false);
					if (_client.GetIsDebugLoggingEnabled() )
						_client.Log(LogLevel.Debug, "Command - ProcessLoginResponse id:" + msg.request.getId());
					// The reconnecting flag passed on is true only when a strategy exists,
					// something had been subscribed and this login is part of a reconnect.
					_dispatcher.addSequenceWait(new SessionOnLoggedInTask( _eventHandler,this, _loginStrategy != null && _haveSubcribed && _reconnecting),"session.processLoginResponse");
					

	            }
				_loggedInDoneEvent.set();
	        }
	        else
	        {
	        	// processError sets the login event, so the request can be disposed right after.
	        	processError(msg, buf);
	        	msg.request.DisposeFromSession(false);
	        }
			
		

    }

    private void ProcessLogoutResponse(EncodingBuffer buf)
    {
        {
        	// Not used
        }
    }

    /**
     * Maps wire field types to public ones. Unsigned types move to a wider signed type so every
     * value fits: 65535 fits an Int32, 4294967295 needs an Int64. Dictionary strings, dictionary
     * lists and blobs all surface as String.
     */
    private FieldType internalType2Public(FieldInfo.InternalFieldType intType) throws SixpExceptionGeneral {

        switch (intType)
        {
            case Date:
                return FieldType.Date;
            case Time:
                return FieldType.Time;
            case Link:
                return FieldType.Link;
            case Timestamp:
                return FieldType.Timestamp;
            case Bool:
                return FieldType.Bool;
            case UInt16:
                return FieldType.Int32;
            case UInt32:
                return FieldType.Int64;
            case String:
                return FieldType.String;
            case Double:
                return FieldType.Double;
            case DictionaryString:
                return FieldType.String;
            case DictionaryStringList:
                return FieldType.String;
            case Blob:
                return FieldType.String;
            default:
				throw new SixpExceptionGeneral("Unhandled internal fieldtype:" + intType);
        }
    }

    /**
     * Reads one field value by its internal type; every read sets IsNull_result, and a null on the
     * wire gives a null value. Times are milliseconds added to EncodingBuffer.SixpEpochUtc;
     * Timestamp also adds referenceTime, Date does not, and Time is counted from today's local
     * midnight.
     */
    private Object GetFieldValue(EncodingBuffer buf,FieldInfo field, EncodingDictionary dict,long referenceTime) {
    	
        Object value;
        switch (field.GetInternalType())
        {
            case UInt32:
            	{
            		buf.GetUInt64();
            		long v = buf.Long_result;
            		if ( buf.IsNull_result )
            			value = null;
            		else
            			value = v;
            		break;
            	}
            // For a Timestamp the offset is relative to the reference time: full tables pass their
            // own, updates pass _reference_time from the latest Reset.
            case Timestamp:
        	{
        		buf.GetInt64();
        		long v = buf.Long_result;
           		if ( buf.IsNull_result )
           			value = null;
           		else {
	                // epoch + v + referenceTime: with referenceTime 1000 and v 500, the Date is
	                // 1500 ms after the epoch.
	                value = new Date(EncodingBuffer.SixpEpochUtc.getTimeInMillis() + v + referenceTime);
           		}
        		break;

        	}
            // Date values are plain offsets from the epoch with no reference time.
            case Date:
            {
        		buf.GetInt64();
        		long v = buf.Long_result;
           		if ( buf.IsNull_result )
           			value = null;
           		else {
	                value = new Date(EncodingBuffer.SixpEpochUtc.getTimeInMillis() + v);
           		}
        		break;
            }
            // Time values are milliseconds since midnight: 3600000 gives 01:00 today in the local
            // time zone.
            case Time:
        	{
        		buf.GetInt64();
        		long v = buf.Long_result;
        		if ( buf.IsNull_result )
        			value = null;
        		else {
	                // Calendar.getInstance is the current local date and time; zeroing the time
	                // fields leaves today's midnight.
	                Calendar cal = Calendar.getInstance();
	                cal.set(Calendar.HOUR_OF_DAY, 0);
	                cal.set(Calendar.MINUTE, 0);
	                cal.set(Calendar.SECOND, 0);
	                cal.set(Calendar.MILLISECOND, 0);
	                value = new Date(cal.getTimeInMillis() + v);
        		}
            }
            	break;
            case Bool:
            	{
            		buf.GetBool();
            		boolean b = buf.Bool_result;
            		if ( buf.IsNull_result )
            			value = null;
            		else
            			value = b;
            		break;
            	}
            case Double:
            	{
            		buf.GetDouble();
            		double v = buf.Double_result;
            		if ( buf.IsNull_result )
            			value = null;
            		else
            			value = v;
            		break;
            	}
            case String:
            	{
            		buf.GetString();
            		String v = buf.String_result;
            		if ( buf.IsNull_result )
            			value = null;
            		else
            			value = v;
            		break;
            	}
            // Read as a 64-bit value and narrowed to int to match the Int32 public type.
            case UInt16:
            	{
            		buf.GetUInt64();
            		long v = buf.Long_result;
            		if ( buf.IsNull_result )
            			value = null;
            		else
            			value = (int)v;
            		break;
            	}
            case Link:
        	{
        		buf.GetString();
        		String v = buf.String_result;
        		if ( buf.IsNull_result )
        			value = null;
        		else
        			value = v;
        		break;
        	}
            case DictionaryString:
            	{
            		buf.GetString(dict);
            		String v = buf.String_result;
            		if ( buf.IsNull_result )
            			value = null;
            		else
            			value = v;
            		break;
            	}
            // A count followed by that many dictionary strings, joined with commas and null
            // entries skipped: 3 entries "a", null, "b" give "a,b". A count of 0 gives "".
            case DictionaryStringList:
            	buf.GetUInt64();
            	long num = buf.Long_result;
            	if ( buf.IsNull_result )
            		value = null;
        		else {	
	                String t = "";
	                while (num != 0)
	                {
	                	buf.GetString(dict);
	                	String v = buf.String_result;
	                	if ( !buf.IsNull_result )
	                	{
		                	if ( t.length() != 0 )
		                		t += ",";
	                		t += v;
	                	}
	                	num--;
	                }

	                value = t;
                }
        		break;
            // A blob is read as binary and surfaces through String_result.
            case Blob:
            	{
            		buf.GetBinary();
            		String v = buf.String_result;
            		if ( buf.IsNull_result )
            			value = null;
            		else
            			value = v;
            		break;
            	}
            default:
                value = null;
                break;
        }
        return value;
    }

    /**
     * Parses a field set description into FieldInfo entries, indexed from 0 in wire order. After
     * one leading byte, each field has a name, a flags-and-type byte, an optional extra type byte
     * and a length. On a type error it signals the error to the request and returns null.
     */
    private FieldInfoSet ProcessFieldset(Message msg, EncodingBuffer buf)
    {
    	Vector<FieldInfo> fs = new Vector<FieldInfo>();
    	// The leading byte is read and not used.
    	buf.GetByte();
        int fn = 0;
        int keynum = 0;
    	// Fields continue until the buffer ends, so the field count is not sent.
    	while ( ! buf.GetEof() ) {
    		FieldInfo f = new FieldInfo();
    		fs.add(f);
            f.SetIndex(fn);
            
            buf.GetString();
		    if (buf.IsNull_result) 
		        f.SetName(null);
		    else
		        f.SetName(buf.String_result);
            
	    	// Bit 0x80 marks a hidden field, bit 0x40 a key field, the low 4 bits the type; 0xC3
	    	// is a hidden key field with type code 3.
	    	int intValue = buf.GetByte()&0xFF;
	    		
	    	int tmpfieldFlag = 0;
	    	int tmpKeyNum = 0;
	    	if ( (intValue & 0x80) != 0 )
	    	  	tmpfieldFlag |= FieldFlagsDef.Hidden;    	
	    		
	    	// Key numbers follow key order on the wire: the first key field gets 0, the next 1.
	    	if ( (intValue & 0x40) != 0 ) {
	    		tmpfieldFlag |= FieldFlagsDef.Key;
	    		tmpKeyNum = keynum++;
	    	}
	    	f.SetFieldFlags(tmpfieldFlag);
	    	f.SetKeyNum(tmpKeyNum);
	    	try {
	    		FieldInfo.InternalFieldType tmpInternalType = FieldInfo.InternalFieldType.fromInt(intValue & 0x0F);
	    		// A LongIndicator type code means the real type is in the following byte.
	    		if (tmpInternalType == FieldInfo.InternalFieldType.LongIndicator) {
	    			tmpInternalType = FieldInfo.InternalFieldType.fromInt(buf.GetByte()&0xFF);
	    		}
	    		f.SetInternalType(tmpInternalType);
	    		f.SetFieldType( internalType2Public(f.GetInternalType()));
		   		buf.GetInt();
		   		int tmpLen = buf.Int_result ;
		   		if (f.GetInternalType() == FieldInfo.InternalFieldType.Blob) 
		   	        tmpLen *= 2; // binary length is reported in bytes, stored as hex chars
		    	f.SetLength(tmpLen);
		    	
		    	f.SetSortNum(0);
		    	
		    	// The index advances only for a parsed field; a failure returns before the next
		    	// one.
		    	fn++;
	    	}
	    	catch (Exception e) {
	    		// Got exception when parsing field type
	                _client.Log(LogLevel.Error, "Exception in ProcessFieldset"  + e.getMessage() );
	                // The caller tests for null and does not signal again.
	                msg.request.SignalErrorWait(Error.General, "Exception in ProcessFieldset " + e.getMessage()); 
	                return null;
	    	}
    	}
    	return new FieldInfoSet(fs); 
    }

    /**
     * Reads the table flags byte, inflates the rest of the buffer when it is compressed, and
     * passes it to the plain or change-encoded table parser. Exceptions from those parsers are
     * logged and signalled to the request unless it is disposed or deleted.
     */
    private void ProcessFullTable(Message msg, EncodingBuffer buf)
    {
        // Bit 0x80 selects change encoding, bit 0x40 zlib compression of everything after this
        // byte.
        int flags = buf.GetByte()&0xFF;
        boolean changes = (flags & 0x80) != 0;

        if ((flags & 0x40) != 0) // zipped
        {
        	
        	// Parse buf to byte array
        	ByteArrayOutputStream zippedStream = new ByteArrayOutputStream();
        	// Only the bytes after the current position are compressed, so the copy starts there.
        	zippedStream.write(buf.GetBuffer(), buf.GetPos(), buf.Length()-buf.GetPos());
        	ByteArrayInputStream inputZipStream = new ByteArrayInputStream(zippedStream.toByteArray());  
        	InflaterInputStream inflater   =  new InflaterInputStream(inputZipStream);  
        	
        	// Copy the unzipped data
        	byte[] chunk = new byte[32*1024]; 
        	// Inflated in 32 KiB steps until read returns 0 or less, then wrapped in a new
        	// EncodingBuffer that replaces buf.
        	ByteArrayOutputStream uzippedStream = new ByteArrayOutputStream();
        	int len;  
        	try {
        		len = inflater.read(chunk,0,chunk.length);
	        	while(len > 0) {  
	        		uzippedStream.write(chunk,0, len);  
	        		len = inflater.read(chunk,0,chunk.length);
	        	}
	        	byte[] data = uzippedStream.toByteArray();
	        	buf = new EncodingBuffer();
	        	buf.Init(data, data.length);
        	}
        	catch (IOException e) {
        		_client.Log(LogLevel.Error, "Exception in ProcessFullTable"  + e.getMessage() );
        		msg.request.SignalErrorWait(Error.General, "Exception in ProcessFullTable " + e.getMessage()); 
        		return;
        	}
        }
       
        // Plain tables carry each record's fields in full; change tables carry only differences
        // from the previous record.
        if (!changes)
        {
        	try {
        		ProcessFullNormalTable(msg, buf);
        	}
        	catch (Exception e) {
        		_client.Log(LogLevel.Error,e,"Exception in ProcessFullNormalTable:" + e.getMessage() + "\n" + getStackTrace(e) );
        		
        		try {
	        		// The signal is skipped for requests no longer in use, and a failure while
	        		// signalling is swallowed.
	        		if ( !msg.request.GetIsDisposed() && !msg.request.GetIsDeleted() )
	        			msg.request.SignalErrorWait(Error.General,"Exception in ProcessFullNormalTable:" + e.getMessage() + "\n" + getStackTrace(e));
        		}
        		catch (Exception ie) { }
        	}
        }
        else
        {
        	try {
	        	ProcessFullChangeTable(msg, buf);
        	}
        	catch (Exception e) {
        		_client.Log(LogLevel.Error, e,"Exception in ProcessFullChangeTable:" + e.getMessage() + "\n" + getStackTrace(e) );
        		try {
	        		if ( !msg.request.GetIsDisposed() && !msg.request.GetIsDeleted() )
	        			msg.request.SignalErrorWait(Error.General,"Exception in ProcessFullChangeTable:" + e.getMessage() + "\n" + getStackTrace(e));
        		}
        		catch (Exception ie) { }
        	}        	
        }
    
    }
    /**
     * Builds a record key by joining the values of the key fields, in key order, with "/". Values
     * "ABC" and 12 give "ABC/12"; a null value is written as "<NULL>", and key fields missing from
     * fields are skipped. The caller's builder is cleared and reused.
     */
    private String BuildKey(Field[] fields, FieldInfoSet fs, StringBuilder keyBuilder)  {

        keyBuilder.setLength(0);

        Boolean First = true;
		// Fields are matched to key definitions by field index, not by array position.
		for (FieldInfo fi : fs.KeyElements() ) {
			for (Field f : fields)
			{
				
				if ( fi.GetIndex() == f.GetFieldInfo().GetIndex() ) {
					
					if ( !First )
						keyBuilder.append("/");
				
					Object tmpVal = f.GetValue();
					if ( tmpVal == null )
						keyBuilder.append("<NULL>");
					else
						keyBuilder.append(tmpVal.toString());
					
					First = false;
				}
			}
		}
		
		
    	return keyBuilder.toString();
    }
    
    /**
     * Decodes a full table where each record lists its own fields, stores each record's key in the
     * request for later updates, then delivers init, all records and table-filled to the request
     * and signals it done.
     */
    private void ProcessFullNormalTable(Message msg, EncodingBuffer buf)
    {
      	StringBuilder keyBuilder = new StringBuilder();

    	Vector<Update> updates = new Vector<Update>();

    	// Record ids are deltas from the previous id: 5, 1, 3 give ids 5, 6, 9.
    	long previousRecid = 0;

    	// First value is the reference time used for times
    	buf.GetInt64();
    	final long referenceTime = buf.Long_result;

    	// Number of records stored at the server
    	buf.GetInt();
    	// The record count stored at the server, passed to OnInitTable; it is not used to bound
    	// the loop, which runs until the buffer ends.
    	final int numRec = buf.Int_result;


    	// A request dropped while the answer was in flight is ignored after the header is read.
    	if ( msg.request.GetIsDeleted() || msg.request.GetIsDisposed() )
    		return;

    	FieldInfoSet fieldSet = msg.request.getFieldSet();

    	// Loop through all updates
    	while (!buf.GetEof())
    	{
    		_numUpdates++;
    		buf.GetInt64();
    		// Delta added to the previous id below, starting from 0.
    		long recid = buf.Long_result;

    		// Record id is relative to the previous one
    		recid += previousRecid;
    		previousRecid = recid;

    		
    		buf.GetInt();
    		int numfields = buf.Int_result;
    		// The array is exactly as long as the record's own field count and is filled in wire
    		// order.
    		Field[] fields = new Field[numfields];
    		
    		// Loop through all fields
    		int i = 0;
    		while (numfields > 0)
    		{
    			_numFieldUpdates++;

    			Field f = new Field();
    			buf.GetInt();
    			int fid = buf.Int_result;
    			// The field id indexes the request's field set to find its definition.
    			FieldInfo tmpInfo = fieldSet.get(fid);
    			f.SetFieldInfo(tmpInfo);
    			Object tmpValue = GetFieldValue(buf, tmpInfo,msg.request._dictionary , referenceTime); 
    			f.SetValue(tmpValue);
    			fields[i] = f;
    			numfields--;
    			i++;
    		}
    		String key = BuildKey(fields, fieldSet, keyBuilder);
    		// Keys are remembered by record id so updates that change no key fields can find
    		// theirs.
    		msg.request.getKeys().put(recid, key);
    		// create update
    		Update u = new Update(UpdateType.Initial,recid,key,fields );
    		updates.add(u);
    
    	}

    	if ( !msg.request.GetIsDeleted() ) {
	    	if (_client.GetIsDebugLoggingEnabled() )
	    		_client.Log(LogLevel.Debug,"Command - Req: ID:%d Done ok FS:%b SUB:%b %s Calling OnRecordUpdate with %d number of records",msg.request.getId(), msg.request.getIsFieldSetGet(),msg.request.getIsSubscription(), msg.request.getPrl(),numRec);
	    	
	 		// While the check is off, ServiceTimer skips the idle branch, so slow callbacks here
	 		// do not count as inactivity.
	 		setStateOfInactivityCheck(false);
	    	msg.request.OnInitTable(numRec);
	    	msg.request.OnRecordUpdate(updates);
	
	    	if (_client.GetIsDebugLoggingEnabled() )
	    		_client.Log(LogLevel.Debug,"Command - Req: ID:%d Done ok FS:%b SUB:%b %s OnRecordUpdate called",msg.request.getId(), msg.request.getIsFieldSetGet(),msg.request.getIsSubscription(), msg.request.getPrl());
	    	
	    	// The check is turned back on before SignalDone, so it is on again by the time the
	    	// request is marked done.
	    	msg.request.OnTableFilled();
	    	setStateOfInactivityCheck(true);
	    	msg.request.SignalDone();
    	}


    }
    /**
     * Decodes a change-encoded full table: each record sends only fields that differ from the
     * previous record. Fields are kept in an array indexed by field id and carried from record to
     * record, so a record that sends only field 1 keeps fields 0 and 2 from the one before.
     */
    private void ProcessFullChangeTable(Message msg, EncodingBuffer buf)
    {
        boolean first = true;
        Vector<Update> updates = new Vector<Update>();

        long previousRecid = 0;

        buf.GetInt64();
    	final long referenceTime = buf.Long_result;

        buf.GetInt();
    	final int numRec = buf.Int_result;
        FieldInfoSet fieldSet = msg.request.getFieldSet();
     	StringBuilder keyBuilder = new StringBuilder();
     	// OnInitTable is called before parsing here, unlike the plain table where it follows
     	// parsing.
     	if ( !msg.request.GetIsDeleted() )
     		msg.request.OnInitTable(numRec);
     	
    	// Indexed by field id, so the array needs one slot per field set entry.
    	Field[] fields = new Field[fieldSet.size()]; 

        // Loop through all updates
        while (!buf.GetEof())
        {
        	_numUpdates++;

        	buf.GetInt64();
        	long recid = buf.Long_result;
        	// Record id is relative to the previous one
        	recid += previousRecid;
        	previousRecid = recid;
        	buf.GetInt();
            int numfields =buf.Int_result;
            while (numfields > 0)
            {
            	_numFieldUpdates++;
            	Field f = new Field();
            	
            	buf.GetInt();
                int fid = buf.Int_result;
        		FieldInfo tmpInfo = fieldSet.get(fid);
        		f.SetFieldInfo(tmpInfo);
        		Object tmpValue = GetFieldValue(buf, tmpInfo, msg.request._dictionary, referenceTime); 
        		
        		f.SetValue(tmpValue);
                // The field id is the array slot, so later records overwrite only the fields they
                // send.
                fields[fid] = f;
                numfields--;
            }

            // Only the first record can have gaps; later records start from a complete copy.
            if ( first ) {
            	// For first record we need to fill rest of the index table with null
	            for (int idx = 0; idx < fieldSet.size();idx++) {
		            	if ( fields[idx] == null ) {
		            		Field f = new Field(null,fieldSet.get(idx));
		            		fields[idx] = f;
		            	}
	            }
            }
          	// Missing key fields would already have been filled with null-valued fields, so every
          	// key field has a slot.
          	String key = BuildKey(fields, fieldSet, keyBuilder);
            
            msg.request.getKeys().put(recid, key);
            // create update
      		Update u = new Update(UpdateType.Initial,recid,key,fields );
    		updates.add(u);
            // The clone after the Update is built gives each Update its own array; the copy is
            // shallow, so unchanged Field objects are shared between records.
            if ( first)
            	first=false;
            // Next record starts from the values of this one
            fields = fields.clone();
        }

    	
    	// Deletion is checked only at the end, so the whole buffer is still parsed for a deleted
    	// request.
    	if ( !msg.request.GetIsDeleted() ) {
    		msg.request.OnRecordUpdate(updates);
        	msg.request.OnTableFilled();
        	msg.request.SignalDone();
    	}

    }
    /**
     * Serialises the document element as indented XML with two spaces per level; returns null on
     * any failure.
     */
    private String XmlDocToString(Document d) {
    	try{
    		TransformerFactory transfac = TransformerFactory.newInstance();
    		Transformer trans = transfac.newTransformer();
    		trans.setOutputProperty("method", "xml");
    		trans.setOutputProperty("indent", "yes");
    		// Indent amount uses the output property of the Apache XSLT processor.
    		trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(2));

    		StringWriter sw = new StringWriter();
    		StreamResult result = new StreamResult(sw);
    		DOMSource source = new DOMSource(d.getDocumentElement());
		
    		trans.transform(source, result);
    		return  sw.toString();
    		} catch (Exception e) {
    		} 
    		return null;
    	}
		/**
		 * Compiled once in the constructor and used only by ConvertNewsXmlToText.
		 */
		XPathExpression _exprHeadline;
		XPathExpression _exprBodyPre;
		XPathExpression _exprBody;
	
	/**
	 * Builds plain text as the headline, a blank line and the body: headline "H" and body "B" give
	 * "H\r\n\r\nB". The body is the text of the pre element when present, else the direct text of
	 * body.content; missing parts and any exception leave "".
	 */
	private String ConvertNewsXmlToText(Document xml) {

		String headline="";
		String body = "";
		
		try {
			Node result = (Node)_exprHeadline.evaluate(xml, XPathConstants.NODE);
			if ( result != null ) {
				headline = result.getNodeValue();
				if ( headline == null)
					headline = "";
			}
			
			// Only when no pre text node exists is the direct body text tried.
			result = (Node)_exprBodyPre.evaluate(xml, XPathConstants.NODE);
			if ( result != null ) {
				body = result.getNodeValue();
				if ( body == null)
					body = "";
			}
			else {

				result = (Node)_exprBody.evaluate(xml, XPathConstants.NODE);
				if ( result != null ) {
					body = result.getNodeValue();
					if ( body == null)
						body = "";
				}
	
			}
		}
		catch(Exception e) {}

		return headline + "\r\n\r\n" + body;
		
	}
    /**
     * Delivers a text answer to the request. An empty payload gives OnText(null). Otherwise a
     * length is followed by that many zlib bytes, inflated and returned as JSON lines or as XML,
     * either converted to plain text or pretty printed by the requested format. SignalDone follows
     * unless decoding failed.
     */
    private void processText(Message msg, EncodingBuffer buf)
    {
    	
    	// An empty body is a valid answer with no text.
    	if ( buf.GetEof() ) {
    		if ( !msg.request.GetIsDeleted() )
    			msg.request.OnText(null);
        }
    	else {
	    	// Number of compressed bytes that follow.
	    	buf.GetUInt64();
	    	long length = buf.Long_result;
	    	
	    	String text;

	    	// Decompress
	    	ByteArrayOutputStream zippedStream = new ByteArrayOutputStream();
	    	// Copies length bytes from the current position; the count is narrowed to int.
	    	zippedStream.write(buf.GetBuffer(), buf.GetPos(),(int)length);
	    	ByteArrayInputStream inputZipStream = new ByteArrayInputStream(zippedStream.toByteArray());  
	    	InflaterInputStream inflater   =  new InflaterInputStream(inputZipStream);  

	    	
	    	// JSON is read line by line and each line, the last included, ends with the platform
	    	// line separator.
	    	if ( msg.request.getFormat() == AcceptFormat.Json) {
	    		
	    		try {
	    			BufferedReader reader = new BufferedReader(new InputStreamReader(inflater,"UTF-8"));
	    			StringBuilder out = new StringBuilder();
	    			String line;
	    			while ((line = reader.readLine()) != null) {
	    				out.append(line);
	    				out.append(System.getProperty("line.separator"));
	    			}
	    			text = out.toString();
	    		}
	    		catch(Exception e) {
	    			_client.Log(LogLevel.Error,"Exception parsing news " + e.getMessage());
	                msg.request.SignalErrorWait(Error.General, "Exception parsing news " + e.getMessage());
	                return;
	    		}
	    	}
	    	else {
	    	
		        // XML parsing with external entities, the external DTD and XInclude turned off.
		        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		        Document xml = null;
		        try
		        {
		            // Don't resolve external entities in received documents
		            dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		            dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		            dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		            dbfactory.setXIncludeAware(false);
		            DocumentBuilder builder = dbfactory.newDocumentBuilder();
		            xml = builder.parse(inflater);
		        }
		        catch (Exception e)
		        {
		        	_client.Log(LogLevel.Error,"Exception parsing news " + e.getMessage());
	                msg.request.SignalErrorWait(Error.General, "Exception parsing news " + e.getMessage()); 
		            return;
		        }
		        // Text gets the headline and body; any other non-JSON format gets the
		        // pretty-printed XML.
		        if ( msg.request.getFormat() == AcceptFormat.Text )
		        	text = ConvertNewsXmlToText(xml);
		        else {
		        	text = XmlDocToString(xml);
		        }
	        
	    	}
	    	if ( !msg.request.GetIsDeleted() )
	    		msg.request.OnText(text);
    	}
    	// Reached for deleted requests too, so a waiting caller is always released after a decode.
    	msg.request.SignalDone();
        
	}

    /**
     * Handles answers to get and subscribe commands. After finding a live request and clearing its
     * timeout, result 0 means a field set, a table or text is decoded by request type, and a
     * subscribe answer also moves the resubscribe chain on. Other results go to processError.
     */
    private void ProcessGetResponse(EncodingBuffer buf)
    {
    	
    	buf.GetInt();
    	int reqid = buf.Int_result;
    	
    	Message msg = new Message();
	 	msg.request = findRequest(reqid);
	 	
	 	if (msg.request == null)
	 	{
	 		if (_client.GetIsDebugLoggingEnabled())
	 			_client.Log(LogLevel.Error, "ProcessGetResponse: Could not find request belonging to " + reqid);
		 	_dispatcher.addSequence(new SessionOnErrorTask( _eventHandler,this, _servers.get(_server),Error.General,"ProcessGetResponse: Could not find request belonging to " + reqid),"Session.ProcessGetResponse");
	 		return;
	 	}

	 	
	 	
	 	// Answers for requests no longer in use are dropped.
	 	if ( msg.request.GetIsDisposed() || msg.request.GetIsDeleted() ) {
	 		if (_client.GetIsDebugLoggingEnabled())
	 			_client.Log(LogLevel.Error, "ProcessGetResponse: request is disposed or deleted " + reqid);
	 		return;
	 		
	 	}
	 	// Answered, so this request no longer times out.
	 	removeRequestFromOutstanding(msg.request);
        
	 	buf.GetInt();
	    msg.Result = buf.Int_result;
      	
	    if (msg.Result == 0)
        {
        	if (_client.GetIsDebugLoggingEnabled())
        		_client.Log(LogLevel.Debug, "Command - Req: ID:%d Done ok FS:%b SUB:%b %s",msg.request.getId(), msg.request.getIsFieldSetGet(),msg.request.getIsSubscription(), msg.request.getPrl());

            // success!
            if (msg.request.getIsFieldSetGet())
            {
            	FieldInfoSet fs = ProcessFieldset(msg, buf);
            	if (fs == null)
            		return; // the error is signalled
                // Field sets are stored under the request's field set prl so later requests can
                // look them up.
                _fieldSets.Add(msg.request.getFSPrl(), fs);
                
                if ( !msg.request.GetIsDeleted() )
                	msg.request.OnFieldsetReceived(fs);
            }
            else if ( msg.request.getCmd() == Request.CmdType.Get)
            {
                if (msg.request.getFormat() == AcceptFormat.Table)
                {
                	ProcessFullTable(msg, buf);
                }
                else
                {
                    processText(msg, buf);
                }
             
            }
            else if ( msg.request.getCmd() == Request.CmdType.Subscribe) {
            	// Marks that at least one subscribe succeeded, which enables resubscribing after a
            	// reconnect.
            	_haveSubcribed = true;
            	msg.request.setIsSubScribed(true);
            	
                if (msg.request.getFormat() == AcceptFormat.Table)
                {
                	ProcessFullTable(msg, buf);
                }
                else {
                    processText(msg, buf);
                }

                // Removing the answered id and sending the next entry gives one resubscribe at a
                // time until the list is empty.
                removeFromResubscribe(reqid);
                Request nextReq = getNextToResubscribe();
                if ( nextReq != null ) {
                	if (_client.GetIsDebugLoggingEnabled())
                		_client.Log(LogLevel.Debug, "Executing resubscribe on " + nextReq.getId());
                	nextReq.ExecuteAsync();
                }

            }
        }
        else
        {
        	// Non-zero results are delivered as errors to the request.
        	processError(msg, buf );
        	
        }
    }
    
    /**
     * Subscribe answers use the same layout as get answers.
     */
    private void ProcessSubscribeResponse(EncodingBuffer buf)
    {
        // same formatting as get
        ProcessGetResponse(buf);
    }

    /**
     * Finishes an unsubscribe: clears the timeout and tells the request it is destroyed; unknown
     * ids are only logged.
     */
    private void ProcessUnsubscribeResponse(EncodingBuffer buf)
    {
    	buf.GetInt();
    	int reqid = buf.Int_result;
    	Request r = findRequest(reqid);
    	if ( r == null ) {
    		if (_client.GetIsDebugLoggingEnabled())
    			_client.Log(LogLevel.Debug, "ProcessUnsubscribeResponse: unknown request (" + reqid + ")");
    		return;
    	}
    	
    	removeRequestFromOutstanding(r);
    
    	if (_client.GetIsDebugLoggingEnabled())
    		_client.Log(LogLevel.Debug,"Command - Req: ID:%d unsubscribed OK %s",r.getId(), r.getPrl());

    	// Whether this removes the request from _requests is left to the request.
    	r.OnDestroyed();

    }

    /**
     * Handles a server-side logout: reads the reason (null becomes "???") and an optional code (0
     * when absent), reports OnLoggedOut, and marks the login type unknown. The connection itself
     * is not closed here.
     */
    private void ProcessDisconnected(EncodingBuffer buf)
    {
		buf.GetString();
		String error = buf.String_result;
		if ( buf.IsNull_result )
			error = "???";

		// default: server closed
		long result = 0;
		// The code is only present in some packets; 0 stays the default.
		if ( !buf.GetEof() ) {
			buf.GetInt64();
			result = buf.Long_result;
		}

		try {
			// The wait lets the callback finish before the login type is reset; any exception,
			// including from Error.fromInt, is swallowed.
			_dispatcher.addSequenceWait(new SessionOnLoggedOutTask( _eventHandler,this, _servers.get(_server),Error.fromInt((int)result),error ),"session.ProcessDisconnected");
		}
		catch(Exception ecc){}
		
		_loginType = LoginType.Unknown;
	}

    /**
     * Sets the reference time used for Timestamp fields in later updates.
     */
    private void ProcessReset(EncodingBuffer buf)
    {
      	buf.GetInt64();
    	_reference_time = buf.Long_result;
    }

    /**
     * Applies one update packet to a subscription: decodes each record, tracks its id and key, and
     * delivers all records in one OnRecordUpdate call.
     */
    private void ProcessUpdate(EncodingBuffer buf)
    {

    	Vector<Update> updates = new Vector<Update>();
   
    	
        int flags,numFields;
    	
        buf.GetInt();
    	int subscrid = buf.Int_result;
        Request req = findRequest(subscrid);
        if (req == null)
        {
        	// Subscription has been deleted
        	if (_client.GetIsDebugLoggingEnabled())
        		_client.Log(LogLevel.Debug, "Update to unknown request (" + subscrid + ")");
        	return;
        }
	    if ( req.GetIsDisposed() || req.GetIsDeleted() ) {
	 		if (_client.GetIsDebugLoggingEnabled())
	 			_client.Log(LogLevel.Error, "ProcessGetResponse: request is disposed or deleted " + subscrid);
	 		return;	 		
	 	}

        // Only update packets feed the average message size.
        _avgMessageSizeTotal += buf.Length();
        _avgMessageSizeCount++;

        while (!buf.GetEof())
        {
            // one update
            _numUpdates++;

        	// A null record id means the update is for the same record as the previous one.
        	buf.GetUInt64();
        	long recid = buf.Long_result;

            // key change?
            if (buf.IsNull_result )
            {
                recid = req.GetLastRecId(); // same as previously
            }
            req.SetLastRecId(recid);

            // one record
            flags = buf.GetByte()&0xFF;

            // The low 5 bits give the field count; with bit 0x80 set they are the high part of a
            // 13-bit count: flags 0x81 then 0x04 give (1 << 8) | 4 = 260 fields.
            numFields = flags&0x1F;
            if ((flags & 0x80) != 0) // N (number of fields)
            {
            	numFields = numFields<<8 | (buf.GetByte()&0xFF);
            }

            // Bits 5 and 6 give the update type, 0 to 3.
            UpdateType type = UpdateType.fromInt(((flags>>5) & 3));

            Field[] fields = new Field[numFields];
            int fn = 0;
            while (numFields > 0)
            {
                // one field
                _numFieldUpdates++;
                Field f;
                buf.GetInt();
                int fid = buf.Int_result;
        		// Each field's definition comes from the request's field set by field id.
        		FieldInfo tmpInfo = req.getFieldSet().get(fid);
        		f = new Field(null,tmpInfo);
        		Object v = GetFieldValue(buf, tmpInfo,req._dictionary, _reference_time);
        		f.SetValue(v);
                fields[fn++] = f;
                numFields--;
            }

            // A new record builds and stores its key; other types reuse the stored key, or keep ""
            // if none is known.
            String key="";
            // Build a key if this is a new value
            if ( type == UpdateType.New) {
	            StringBuilder keyBuilder = new StringBuilder();
	       		key = BuildKey(fields, req.getFieldSet(), keyBuilder);
	       		req.getKeys().put(recid, key);
            }
            // resolve key if it's a key or changed flag
            if ( key.equals("") && req.getKeys().containsKey(recid) )
              key = req.getKeys().get(recid);

            // Fields are in wire order, only those sent in this update.
            Update u = new Update(type,recid,key,fields );

            updates.add(u);
        }

    	
    	// Called even when the packet held no records, giving an empty list.
    	req.OnRecordUpdate(updates);
    	
    }

    /**
     * Tells a subscription to empty its table; unknown ids are only logged.
     */
    private void ProcessClear(EncodingBuffer buf)
    {
      buf.GetInt();
      int subscrid = buf.Int_result;
        
  	  Request s = findRequest(subscrid);
        if (s == null)
        {
      	  if (_client.GetIsDebugLoggingEnabled())
      		  _client.Log(LogLevel.Debug, "ProcessClear: unknown request (" + subscrid + ")");
			return;
        }

      s.OnClearTable();
        
    }

    /**
     * Removes the first outstanding entry for this request. When none matches, null is passed to
     * remove, which finds nothing because only non-null items are ever added.
     */
    private void removeRequestFromOutstanding(Request r) {
    	synchronized(_outStandingrequests) {
	     	RequestTMOItem toRemove = null;
			for(RequestTMOItem i : _outStandingrequests)
	     	{
	     		if ( i._request == r ) {
	     			toRemove = i;
	     			break;
	     		} 
	     	}
			// Vector.remove(Object) removes only the first match.
			_outStandingrequests.remove(toRemove);
    	}
    }
    /**
     * Signals a timeout to every request whose command has waited longer than _requestTimeout
     * seconds and drops it from the list. With 10 seconds, anything sent more than 10000 ms ago
     * times out.
     */
    private void CheckTmoOnOutstandingRequests() {
    	synchronized(_outStandingrequests) {
	    	Vector<RequestTMOItem> toRemove = new Vector<RequestTMOItem>(10);
	    	for(RequestTMOItem i : _outStandingrequests) {
	    		
	    		// Both the stored time and now are taken in GMT, so the difference is in plain
	    		// milliseconds.
	    		Calendar n = Calendar.getInstance(TimeZone.getTimeZone("GMT")); 
	    		long diff = n.getTimeInMillis() - i._timestamp.getTimeInMillis();
	    		if ( diff > _requestTimeout * 1000) {
	    			// Timeout!
	    			if ( i._request.getIsSubscription() ) {
	    				// Subscriptions are marked subscribed before the timeout is signalled.
	    				i._request.setIsSubScribed(true);
	    			}
	    			i._request.SignalErrorAsync(Error.Timeout, "Timeout");
	    			toRemove.add(i);
	    		}
	    	}
	    	// Removal happens after the loop, since removing from a Vector during its for-each
	    	// would throw ConcurrentModificationException.
	    	for (RequestTMOItem i : toRemove) {
	    		_outStandingrequests.remove(i);
	    	}
	    	toRemove.clear(); // remove references
    	}
    }
    /**
     * Shuts the session down once: closes without reconnect, disposes both timers, unregisters
     * from the client and stops the dispatcher. Later calls return at once.
     */
    public void Dispose() {

    	if (_IsDisposed)
    		return;

    	// Set before disconnecting so close disposes all requests instead of keeping them for a
    	// reconnect.
    	_IsDisposed = true;
    	_numConnects = 0;
    	// The queued OnDisconnected is waited for inside close, so it runs before the dispatcher
    	// is stopped below.
    	disconnected(false,false,false);

    	try {
	    	if (_serviceIntervalTimer != null ) {
	    		_serviceIntervalTimer.dispose();
	        	_serviceIntervalTimer = null;
	    	}
	    	if ( _reconnectDelayTimer != null ) {
	    		_reconnectDelayTimer.dispose();
	        	_reconnectDelayTimer = null;
	    	}

	    }
	    catch (Exception e) {
			_client.Log(LogLevel.Info, "Could not dispose timers (" + e.getMessage() + ")");	    	
	    }
    	// The client drops its reference to this session before the dispatcher stops.
    	_client.DestroySession(this);
        
    	if ( _dispatcher != null ) { 
    		_dispatcher.stop();
	    	_dispatcher = null;
    	}

	}
    /**
     * Creates and registers a get or subscribe request; the session must be logged in.
     * Registration lets answers find the request by id.
     */
    public IRequest CreateRequest(String prl, AcceptFormat format, boolean subscribe, IRequestEventListener eventHandler)
    		throws SixpExceptionNotLoggedIn, SixpExceptionInvalidParameter  {
    	
    	if ( !_isLoggedIn )
    		throw new SixpExceptionNotLoggedIn("Session not logged in");
    	Request s = new Request(this, prl, format,subscribe,eventHandler); 
    	synchronized(_requests) {
    		_requests.put(s.getId(), s);
    	}
		return s;
	}
	/**
	 * Each call returns a new SnapshotRequester bound to this session.
	 */
	public ISnapshotRequester CreateSnapshotRequester() {
		return new SnapshotRequester(this);
	}
	/**
	 * Socket loss from the TcpClient: always closes and arms a reconnect.
	 */
	public void OnDisconnected() {
		disconnected(true,false,true);
	}
	/**
	 * Socket open: completes the proxy handshake if a proxy is used, sends the hello, starts fresh
	 * field sets, restarts the inactivity stopwatch and starts the service timer.
	 */
	public void OnConnected() {

		if ( _proxy != null )
		{
			ProxyConnect pc = new ProxyConnect(_client);
			try {
				// The proxy is asked to reach the current server within the connect timeout in
				// milliseconds; failure is reported and the connection dropped with reconnect.
				pc.connect(_proxy, _servers.get(_server).getAddress(),_servers.get(_server).getPort(), _tcpClient, _connectTimeout*1000 );
			}
			catch (SixpExceptionProxy e)
			{
				_client.Log(LogLevel.Error, e, "Error at proxy");
				_dispatcher.addSequence(new SessionOnErrorTask( _eventHandler,this, _servers.get(_server),Error.Proxy,e.getMessage()),"Session.OnConnected");
				_lastError.SetError(Error.Proxy);
				_lastError.SetErrorMsg(e.getMessage());
				disconnected(true,false,true);
				return;
			}
		}
		
		// The hello goes out as soon as the socket is ready; processWelcome's later call does
		// nothing if this one was first.
		SendHello();
		
    	// init variables
		_fieldSets = new FieldSets();

		// Stopped and started so idle time is measured from this connection.
		_inactivityStopWatch.stop();
		_inactivityStopWatch.start();
	   	if( _serviceIntervalTimer != null)
    		_serviceIntervalTimer.start(); // Start the service timer   		
    	
	}
	/**
	 * All received bytes go to the frame parser, which keeps its state across calls.
	 */
	public void OnRead(ByteBuffer buffer) {
		analyze(buffer);
	}
	
	/**
	 * Turned off and on around full-table delivery; public, so code outside this class can also
	 * change it.
	 */
	public void setStateOfInactivityCheck(boolean enabled) {
		_inactivityCheckEnabled = enabled;
	}
	
	/**
	 * Runs once per service tick: checks command timeouts, checks inactivity, restarts the timer
	 * and frees ids of requests whose quarantine has ended.
	 */
	public void ServiceTimer(SixTimer sender) {
		// After close the tick returns before restart, so no further ticks run until OnConnected
		// starts the timer again.
		if (_closing ) {
			if (_client.GetIsDebugLoggingEnabled())
				_client.Log(LogLevel.Debug,"ServiceTimer: closing==true.");
			return;
		}
		
		CheckTmoOnOutstandingRequests();
		
		
	    // Inactivity timeout check
	    int c = _tmoCount.getAndSet(0);
	    // getAndSet reads and zeroes the counter in one step, so no bump is lost between read and
	    // reset. Idle time is only checked on ticks with no traffic while the check is on.
	    if (c == 0 && _inactivityCheckEnabled)
	    {
	    	long elapsed = _inactivityStopWatch.getElapsedTimeSecs();
	    	// Elapsed seconds over the timeout, 20 by default, report an error and drop the
	    	// connection with reconnect.
	    	if (elapsed > _inactivityTimeout) {
				if (_client.GetIsDebugLoggingEnabled()) {
					_client.Log(LogLevel.Debug, "Inactivity timeout");
				}
				try {
					_dispatcher.addSequence(new SessionOnErrorTask( _eventHandler,this, _servers.get(_server),Error.Timeout,"Inactivity timeout"),"Session.ServiceTimer");
				} catch (Exception e) {
					_client.Log(LogLevel.Error, e, "OnError callback generated an exception");
				}
				_inactivityStopWatch.stop();
				disconnected(true, false, true);
	    	}
	    }
	    else {
	            _inactivityStopWatch.start();
	    }

	    // Restarts the timer for the next tick.
	    sender.restart();
		// Check quarantine
		try {
			// Requests due to leave quarantine are collected first and removed after the walk.
			List< Request> toDel = new ArrayList<Request>(10);
			synchronized(_deletedRequests) {
				Iterator<Request> it = _deletedRequests.iterator();
				while ( it.hasNext() ) {
					Request r = it.next();
		    		Calendar n = Calendar.getInstance(TimeZone.getTimeZone("GMT")); 
		    		long diff = n.getTimeInMillis() - r.GetDeleteTimestamp().getTimeInMillis();
					// A request leaves quarantine only if it still reports deleted and more than
					// 30000 ms have passed.
					if ( r.GetIsDeleted() && diff > REQUEST_QUARANTINE_TIME * 1000 ) {
						
						toDel.add(r);
					}
				}
				for (Request r : toDel ) {
					if (_client.GetIsDebugLoggingEnabled()) 
						_client.Log(LogLevel.Debug,"Times up in quaratine for " + r.getId() );
					
					_deletedRequests.remove(r);
					// Releasing the id lets the allocator hand it out again.
					_messageIds.ReleaseId(r.getId());
				}
			}
		}
		catch (Exception e) {
			_client.Log(LogLevel.Error, "Exception cleaning up deleted requests:" + e.toString() );
		}
	}

	/**
	 * Both timers report here; the sender decides between the service tick and a reconnect
	 * attempt.
	 */
	public void OnTimeout(SixTimer sender) {
		if (sender == _serviceIntervalTimer ) {
			ServiceTimer(sender);
		}
		else if (sender == _reconnectDelayTimer ){
			if (_client.GetIsDebugLoggingEnabled())
				_client.Log(LogLevel.Debug,"(" + Thread.currentThread().getName() + ":" + Thread.currentThread().getId() + ") Session.OnTimeOut: Calling reconnect");
			reconnect(sender);
			if (_client.GetIsDebugLoggingEnabled())
				_client.Log(LogLevel.Debug,"(" + Thread.currentThread().getName() + ":" + Thread.currentThread().getId() + ") Session.OnTimeOut: Called reconnect");
		}
		else {
			if (_client.GetIsDebugLoggingEnabled())
				_client.Log(LogLevel.Debug,"(" + Thread.currentThread().getName() + ":" + Thread.currentThread().getId() + ") Session.OnTimeOut: unknown sender");
		}
	}
	// Not used
	public void OnCancel(SixTimer sender, boolean restart)
	{
		return;
	}
	/**
	 * True once Dispose has run; it is never reset.
	 */
	public boolean getIsDisposed() {
		return _IsDisposed;
	}

	/**
	 * Full printed stack trace of the exception, for log and error texts.
	 */
	private String getStackTrace(Exception e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
	    return sw.toString();
	}
	
	/**
	 * One outstanding command: the request it belongs to and its send time in GMT.
	 */
	private class RequestTMOItem {
		public Request _request;
		public Calendar _timestamp;
	}
	/**
	 * Watchdog run in parallel on the dispatcher for each connect attempt. If the connect event is
	 * not set within the connect timeout, it reports OnError with Error.Connect, stores
	 * Error.Timeout in _lastError and disconnects with reconnect.
	 */
	private class connectTimeoutTask implements ISixDispatchParallellTask {

		public connectTimeoutTask() {
		}
		public void ExecuteTask() {
	        try {
				// The timeout is in seconds; 10 gives a 10000 ms wait. A set event, including one
				// from a failure, ends the watch with no action.
				if (!_connectDoneEvent.waitOne(_connectTimeout * 1000)) {
	
	                _dispatcher.addSequence(new SessionOnErrorTask( _eventHandler,Session.this, _servers.get(_server),Error.Connect,"Timeout on connect"),"connectTimeoutTask");
	                _lastError.SetError(Error.Timeout);
	                _lastError.SetErrorMsg("Timeout on connect");
	                disconnected(true,false,true);
	            }
            }
            catch (Exception ex)
            {
				_client.Log(LogLevel.Error, "", ex);
            }
		}
		
	}
	/**
	 * Watchdog for each login attempt: if the login event is not set within the strategy's block
	 * timeout, it reports a login timeout, stores Error.Timeout and disconnects with reconnect.
	 */
	private class loginTimeoutTask implements ISixDispatchParallellTask {

		public loginTimeoutTask() {
		}
		public void ExecuteTask() {
	        try {
				// The strategy is read when the task runs, so the one stored at that moment gives
				// the timeout.
				if (!_loggedInDoneEvent.waitOne(_loginStrategy.getBlockTimeout() * 1000)) {
	                
					if ( _client.GetIsDebugLoggingEnabled() )
						_client.Log(LogLevel.Debug,"Session.loginTimeOutTask");
					
	                _dispatcher.addSequence(new SessionOnErrorTask( _eventHandler,Session.this, _servers.get(_server),Error.Connect,"Timeout on login"),"loginTimeoutTask");
	                _lastError.SetError(Error.Timeout);
	                _lastError.SetErrorMsg("Timeout on login");
	                disconnected(true,false,true);
	            }
            }
            catch (Exception ex)
            {
				_client.Log(LogLevel.Error, "", ex);
            }
			
		}
		
	}

    /**
     * Dispatcher task that calls the listener's OnConnecting with the in-callback flag raised. The
     * task classes below follow the same pattern: a missing listener is skipped, exceptions are
     * logged, and the completion event, if one was given, is set afterwards so WaitForCompletion
     * returns.
     */
    private class SessionOnConnectingTask implements ISixDispatchSequenceTask
	{
    	
    	ISessionEventListener _localEventHandler;
    	Session _localSession;
    	SixpServerSettings _localServer;
    	ManualResetEvent _completionEvent;
    	boolean _localReconnecting;
    	public SessionOnConnectingTask(ISessionEventListener eventHandler, Session session, SixpServerSettings server, boolean reconnecting) {
    		_localEventHandler = eventHandler;
    		_localSession = session;
    		_localServer = server;
    		_localReconnecting = reconnecting;
    	}
    	/**
    	 * The completion event is supplied from outside the task; without one, WaitForCompletion
    	 * returns at once.
    	 */
    	public void SetCompletionEvent(ManualResetEvent event)
    	{
    		_completionEvent = event;
    	}
    	/**
    	 * Blocks until ExecuteTask has finished; wait exceptions are only logged.
    	 */
    	public void WaitForCompletion()
    	{
    		if ( _completionEvent != null )
    		{
    			try {
    				_completionEvent.waitOne();
    			}
    			catch (Exception e)
    			{
    				_client.Log(LogLevel.Debug,"SessionOnConnectingTask.WaitForCompletion Exception:" + e.getMessage());
    			}
    		}
    	}
		public void ExecuteTask() {
			
			try {
        		if ( _localEventHandler != null ) {
        			// The flag makes Login and Connect refuse to block while the listener runs.
        			_localSession.setIsInCallback(true);
					_localEventHandler.OnConnecting(_localSession, _localServer, _localReconnecting);
					_localSession.setIsInCallback(false);
        		}
	        }
	        catch (Exception ex)
	        {
				_client.Log(LogLevel.Error, "", ex);
	        }
        	// Set even when the listener threw, so a waiting thread always continues.
        	if ( _completionEvent != null )
        		_completionEvent.set();
		}
	}
    /**
     * Task that reports OnConnected; processWelcome queues it and waits before setting the connect
     * event.
     */
    private class SessionOnConnectedTask implements ISixDispatchSequenceTask
	{
    	
    	ISessionEventListener _localEventHandler;
    	Session _localSession;
    	SixpServerSettings _localServer;
    	ManualResetEvent _completionEvent;
    	boolean _localReconnecting;
    	public SessionOnConnectedTask(ISessionEventListener eventHandler, Session session, SixpServerSettings server, boolean reconnecting) {
    		_localEventHandler = eventHandler;
    		_localSession = session;
    		_localServer = server;
    		_localReconnecting = reconnecting;
    	}
    	public void SetCompletionEvent(ManualResetEvent event)
    	{
    		_completionEvent = event;
    	}
    	public void WaitForCompletion()
    	{
    		if ( _completionEvent != null )
    		{
    			try {
    				_completionEvent.waitOne();
    			}
    			catch (Exception e)
    			{
    				_client.Log(LogLevel.Debug,"SessionOnConnectedTask.WaitForCompletion Exception:" + e.getMessage());
    			}
    		}
    	}
		public void ExecuteTask() {
			
			try {
        		if ( _localEventHandler != null ) {
        			_localSession.setIsInCallback(true);
					_localEventHandler.OnConnected(_localSession, _localServer,_localReconnecting);
					_localSession.setIsInCallback(false);
        		}
	        }
	        catch (Exception ex)
	        {
				_client.Log(LogLevel.Error, "", ex);
	        }
        	if ( _completionEvent != null )
        		_completionEvent.set();
			
		}
	}
	/**
	 * Task that reports OnDisconnected; close queues it and waits before closing the socket.
	 */
	private class SessionOnDisconnectedTask implements ISixDispatchSequenceTask
	{
    	
    	ISessionEventListener _localEventHandler;
    	Session _localSession;
    	SixpServerSettings _localServer;
    	ManualResetEvent _completionEvent;
    	/**
    	 * True for unplanned drops and false for a Dispose.
    	 */
    	boolean _localUnexpected;
    	
    	public SessionOnDisconnectedTask(ISessionEventListener eventHandler, Session session, boolean unexpected) {
    		_localEventHandler = eventHandler;
    		_localSession = session;
    		_localUnexpected = unexpected;
    	}
    	public void SetCompletionEvent(ManualResetEvent event)
    	{
    		_completionEvent = event;
    	}
    	public void WaitForCompletion()
    	{
    		if ( _completionEvent != null )
    		{
    			try {
    				_completionEvent.waitOne();
    			}
    			catch (Exception e)
    			{
    				_client.Log(LogLevel.Debug,"SessionOnDisconnectedTask.WaitForCompletion Exception:" + e.getMessage());
    			}
    		}
    	}
		public void ExecuteTask() {
			
			try {
        		if ( _localEventHandler != null ) {
        			_localSession.setIsInCallback(true);
					_localEventHandler.OnDisconnected(_localSession,_localUnexpected);
					_localSession.setIsInCallback(false);
        		}
	        }
	        catch (Exception ex)
	        {
				_client.Log(LogLevel.Error, "", ex);
	        }
        	if ( _completionEvent != null )
        		_completionEvent.set();
			
		}
	}
	/**
	 * Task that reports OnLoggedIn after a successful login answer.
	 */
	private class SessionOnLoggedInTask implements ISixDispatchSequenceTask
	{
    	
    	ISessionEventListener _localEventHandler;
    	Session _localSession;
    	ManualResetEvent _completionEvent;
    	/**
    	 * True only when this login came from a reconnect that will resubscribe earlier
    	 * subscriptions.
    	 */
    	boolean _localReconnecting;
    	
    	public SessionOnLoggedInTask(ISessionEventListener eventHandler, Session session, boolean reconnecting) {
    		_localEventHandler = eventHandler;
    		_localSession = session;
    		_localReconnecting = reconnecting;
    	}
    	public void SetCompletionEvent(ManualResetEvent event)
    	{
    		_completionEvent = event;
    	}
    	public void WaitForCompletion()
    	{
    		if ( _completionEvent != null )
    		{
    			try {
    				_completionEvent.waitOne();
    			}
    			catch (Exception e)
    			{
    				_client.Log(LogLevel.Debug,"SessionOnLoggedInTask.WaitForCompletion Exception:" + e.getMessage());
    			}
    		}
    	}
		public void ExecuteTask() {
			
			try {
        		if ( _localEventHandler != null ) {
        			_localSession.setIsInCallback(true);
					_localEventHandler.OnLoggedIn(_localSession,_localReconnecting);
					_localSession.setIsInCallback(false);
        		}
	        }
	        catch (Exception ex)
	        {
				_client.Log(LogLevel.Error, "", ex);
	        }
        	if ( _completionEvent != null )
        		_completionEvent.set();
			
		}
	}
	/**
	 * Task that reports OnLoggedOut with the server's reason and code.
	 */
	private class SessionOnLoggedOutTask implements ISixDispatchSequenceTask
	{
    	
    	ISessionEventListener _localEventHandler;
    	Session _localSession;
    	SixpServerSettings _localServer;
    	ManualResetEvent _completionEvent;
    	Error localErrorCode;
    	String localErrorMessage;
    	
    	public SessionOnLoggedOutTask(ISessionEventListener eventHandler, Session session, SixpServerSettings server, Error errorCode, String errorMessage) {
    		_localEventHandler = eventHandler;
    		_localSession = session;
    		_localServer = server;
    		localErrorCode = errorCode;
    		localErrorMessage = errorMessage;
    	}
    	public void SetCompletionEvent(ManualResetEvent event)
    	{
    		_completionEvent = event;
    	}
    	public void WaitForCompletion()
    	{
    		if ( _completionEvent != null )
    		{
    			try {
    				_completionEvent.waitOne();
    			}
    			catch (Exception e)
    			{
    				_client.Log(LogLevel.Debug,"SessionOnLoggedOutTask.WaitForCompletion Exception:" + e.getMessage());
    			}
    		}
    	}
		public void ExecuteTask() {
			try {
        		if ( _localEventHandler != null ) {
        			_localSession.setIsInCallback(true);
        			_localEventHandler.OnLoggedOut(_localSession, _localServer,localErrorCode,localErrorMessage);
					_localSession.setIsInCallback(false);
        		}
	        }
	        catch (Exception ex)
	        {
				_client.Log(LogLevel.Error, "", ex);
	        }
        	if ( _completionEvent != null )
        		_completionEvent.set();
			
		}
	}
	/**
	 * Task that reports OnError. Its fields shadow the outer ones, so inside this class
	 * _eventHandler and _server mean the values given to the constructor.
	 */
	private class SessionOnErrorTask implements ISixDispatchSequenceTask
	{
    	
    	/**
    	 * Captured at construction, so the task still reports to the listener and server in effect
    	 * when the error was queued.
    	 */
    	ISessionEventListener _eventHandler;
    	Session _session;
    	SixpServerSettings _server;
    	ManualResetEvent _completionEvent;
    	Error _errorCode;
    	String _errorMessage;
    	
    	public SessionOnErrorTask(ISessionEventListener eventHandler, Session session, SixpServerSettings server, Error errorCode, String errorMessage) {
    		_eventHandler = eventHandler;
    		_session = session;
    		_server = server;
    		_errorCode = errorCode;
    		_errorMessage = errorMessage;
    	}
    	public void SetCompletionEvent(ManualResetEvent event)
    	{
    		_completionEvent = event;
    	}
    	public void WaitForCompletion()
    	{
    		if ( _completionEvent != null )
    		{
    			try {
    				_completionEvent.waitOne();
    			}
    			catch (Exception e)
    			{
    				_client.Log(LogLevel.Debug,"SessionOnErrorTask.WaitForCompletion Exception:" + e.getMessage());
    			}
    		}
    	}
		/**
		 * The listener is skipped when null, but the completion event is still set.
		 */
		public void ExecuteTask() {
			try {
        		if ( _eventHandler != null ) {
        			_session.setIsInCallback(true);

        			_eventHandler.OnError(_session, _server,_errorCode,_errorMessage);
        			
        			_session.setIsInCallback(false);
        		}
	        }
	        catch (Exception ex)
	        {
				_client.Log(LogLevel.Error, "", ex);
	        }
        	if ( _completionEvent != null )
        		_completionEvent.set();
			
		}
	}
	/*******************************************************************
	 * 
	 * Code for the parser
	 * 
	 *******************************************************************
	 */

	 	TransportState _state;
	    /**
	     * Header byte of the frame being parsed; its flag bits are tested again in processBlock,
	     * so it must not change before the block is handled. The frame state that comes before it
	     * starts at Header.
	     */
	    int _flags;
	    /**
	     * Payload bytes still to read in the Data state.
	     */
	    int _len;
	    /**
	     * 1 or 2, chosen by header bit 0x20.
	     */
	    int _lenBytes;
	    /**
	     * Number of length bytes stored so far.
	     */
	    int _hpos;
	    /**
	     * Number of payload bytes stored in parseBuffer, and the block length given to
	     * processBlock.
	     */
	    int _rpos;
	    /**
	     * Command of the frame being parsed; a multi-part message uses the one recorded with its
	     * first chunk.
	     */
	    ServerCommand _message_type;
    
	    
	/**
	 * Sends a command and starts its request timeout. The lock keeps sends from callers using this
	 * method from overlapping, and nothing is sent once close has begun. A write failure is thrown
	 * to the caller with the item still listed, so it later times out.
	 */
	void ExecuteCommand(Request request, EncodingBuffer buf) throws IOException {
			
			// Avoid sending data after close/disconnect
			synchronized (_clientLock) {
			    // Silently dropped after close; the request gets no timeout and no answer.
			    if ( _closing )
			        return;
				
				// Registered before sending so even a very fast answer finds the entry to remove.
				RequestTMOItem i = new RequestTMOItem();
				i._request = request;
				i._timestamp = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				_outStandingrequests.add(i);
				// Chunks of one large message are written under the same lock, so another command
				// sent here cannot land between them.
				SendBuffer(buf);
	    	}
		}
	
	

}
