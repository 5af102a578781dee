/*
 * Nonblocking TCP client with one reader thread. connect opens a channel and a selector and starts
 * run, which finishes the connection, reads into a 10 KB buffer and passes the bytes to process.
 * process normally hands bytes to the listener. Between a Begin call and its Finish call, it
 * instead serves a caller waiting for an exact byte count or a byte pattern; the two sides hand
 * off through _readExactEvent and _readExactDoneEvent. Connect and disconnect notices reach the
 * listener through a SixDispatcher. internalDisconnect, guarded by _isClosing, shuts down both
 * from the caller's side and from the reader thread.
 */
package Six.Sixp.Client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

class TcpClient implements Runnable
{
	/**
	 * Values for _readMode. READ_ASYNC is the starting mode and the mode each Finish call returns
	 * to.
	 */
	private final int READ_ASYNC = 0;
	private final int READ_EXACT = 1;
	private final int READ_MATCH_PATTERN = 2;
	private SocketChannel _channel;
	private Selector _selector;
	private Thread _thread;
	private int _readMode;
	/**
	 * Set by the reader once the awaited bytes are in; the Finish calls wait on it.
	 */
	private ManualResetEvent _readExactEvent;
	/**
	 * Set by a Finish call once it has taken its bytes and switched back to READ_ASYNC; the reader
	 * waits on it before going on.
	 */
	private ManualResetEvent _readExactDoneEvent;
	private int _readExactLen;
	/**
	 * Filled by the reader and, in READ_EXACT, read by FinishExactBlocked while the reader waits.
	 */
	private ByteBuffer _buf;
	private SixDispatcher _dispatcher;
	private ITcpClientEventListener _listener;
	/**
	 * Lets internalDisconnect run once per connection; connect clears it again.
	 */
	private AtomicBoolean _isClosing;
	private String _pattern; 
	/**
	 * Collects every byte seen in pattern mode, the pattern included; FinishMatchPatternBlocked
	 * hands this to the caller.
	 */
	private ByteArrayOutputStream _patternStream;
	private byte[] _patternArray;
	/**
	 * Holds the last bytes received, up to _patternLen, for comparison with _patternArray;
	 * _compPos counts how many are filled so far.
	 */
	private byte[] _compArray;
	private int _compPos;
	private int _patternLen;
	private Client _client;

	/**
	 * Dispatched task that calls OnDisconnected on the listener captured at creation. Listener
	 * exceptions are swallowed, and the completion event is set afterwards, so a waiter is
	 * released even if the listener throws.
	 */
	private class DispatchTaskOnDisconnected implements ISixDispatchSequenceTask
	{
		ManualResetEvent _completionEvent;
		ITcpClientEventListener _localListener;

		public DispatchTaskOnDisconnected( ITcpClientEventListener listener  )
		{
			_localListener = listener;
		}

		public void SetCompletionEvent( ManualResetEvent event)
		{
			_completionEvent = event;
		}
		public void WaitForCompletion()
		{
			// Without a completion event there is nothing to wait for, and the call returns at
			// once.
			if(_completionEvent !=null)
			{
				try
				{
					_completionEvent.waitOne();
				}
				catch(Exception  ex)
				{
				}
			}
		}
		public void ExecuteTask()
		{
			try
			{
				if( _localListener != null )
				{
					_localListener.OnDisconnected();
				}
			}
			catch(Exception ex)
			{
			}
			if(_completionEvent != null ) _completionEvent.set(); 
		}
	}

  	/**
  	 * Like DispatchTaskOnDisconnected, but it reads the outer _listener when it runs instead of
  	 * capturing it.
  	 */
  	private class DispatchTaskOnConnected implements ISixDispatchSequenceTask
	{
		ManualResetEvent _completionEvent;

		public DispatchTaskOnConnected()
		{
		}

		public void SetCompletionEvent( ManualResetEvent event)
		{
			_completionEvent = event;
		}
		public void WaitForCompletion()
		{
			if(_completionEvent !=null)
			{
				try
				{
					_completionEvent.waitOne();
				}
				catch(Exception  ex)
				{
				}
			}
		}
		public void ExecuteTask()
		{
			try
			{
				if(_listener != null)
				{
					_listener.OnConnected();
				}
			}
			catch( Exception ex)
			{
			}
			if( _completionEvent != null ) _completionEvent.set(); 
		}
	}

  	private Object _connectLock = new Object();
  	/**
  	 * Written by connect under _connectLock; true means the channel connected inside connect, so
  	 * run skips finishConnect.
  	 */
  	private boolean _connetedImmediatelly;
	private ManualResetEvent _threadStarted;
	/**
	 * Set by connect while it holds _connectLock. The reader waits up to 1500 ms on this event and
	 * then blocks on the lock until connect has stored _connetedImmediatelly.
	 */
	private ManualResetEvent _connectInitiated;
	
	public TcpClient(Client client, ITcpClientEventListener listener)
	{
		_isClosing = new AtomicBoolean(false);
		_readExactEvent = new ManualResetEvent(false);
		_readExactDoneEvent = new ManualResetEvent(false);
		_readMode = READ_ASYNC;
		_buf = ByteBuffer.allocate(10*1024);
		// Created once here and started again on each connect, since internalDisconnect stops it.
		_dispatcher = new SixDispatcher(client);
		_listener = listener;
		_patternStream = new ByteArrayOutputStream();
		_client = client;
		_threadStarted = new ManualResetEvent(false);
		_connectInitiated = new ManualResetEvent(false);
	}

	boolean GetIsDebugLoggingEnabled() 
	{
		return _client != null && _client.GetIsDebugLoggingEnabled();
	}

    /**
     * If formatting or the log handler throws, the raw format string and the exception go to
     * standard output instead.
     */
    void Log(LogLevel level, String msgFormat, Object... params ) 
    {
		try
		{
			if( _client != null )
			{
				_client.GetLogHandler().OnLogMessage( level, String.format(msgFormat,params ) );
			}
		}
		catch(Exception ex)
		{
			System.out.println(msgFormat);
			System.out.println(ex);
		}
	}

							
	public void connect(String address, int port) throws IOException, InterruptedException
	{
		try
		{
			// Any earlier connection is closed first, so connect also works as a reconnect.
			disconnect();
			_isClosing.set(false);
			_dispatcher.start();
			_selector = Selector.open();
			_channel = SocketChannel.open();
			_channel.configureBlocking(false);
			// Registered before the reader starts, so its first select can report the connect
			// completing.
			_channel.register(_selector, SelectionKey.OP_CONNECT);
			_threadStarted.reset();
			_connectInitiated.reset();  
			_thread = new Thread(this);
			_thread.start();

			// The lock is held until _connetedImmediatelly is stored, which keeps the reader's
			// connectable branch from reading it too early.
			synchronized (_connectLock)
			{
				_connectInitiated.set();
				InetSocketAddress tmpAdr = null;
				try
				{
					Inet6Address v6 = (Inet6Address)InetAddress.getByName(address);
					tmpAdr = new InetSocketAddress(v6, port); 
				}
				catch(Exception ev6)	
				{
					
				}
				if( tmpAdr == null)
				{
					try
					{
						Inet4Address v4 = (Inet4Address)InetAddress.getByName(address);
						tmpAdr = new InetSocketAddress(v4, port); 
					}							
					catch(Exception ev4)	
					{
						throw ev4;  // will be caught by the catch clauses below
					}
				}
				_connetedImmediatelly = _channel.connect( tmpAdr );
				if( _connetedImmediatelly )
				{
					// no connect event follows a connect that is done at once: read from now on and report it here
					_channel.register(_selector, SelectionKey.OP_READ);
					_selector.wakeup();
					doConnected();
				}
			}
		}
		catch(AlreadyConnectedException e)
		{
			Log( LogLevel.Error, "AlreadyConnectedException in TcpClient.connect");
		}
		catch(ConnectionPendingException e)
		{
			Log( LogLevel.Error, "ConnectionPendingException in TcpClient.connect");
		}			
		catch(ClosedChannelException e)
		{
			Log( LogLevel.Error, "ClosedChannelException in TcpClient.connect");
		}			
		catch(UnresolvedAddressException e)
		{
			Log( LogLevel.Error, "UnresolvedAddressException in TcpClient.connect");
		}			
		catch(UnsupportedAddressTypeException e)
		{
			Log( LogLevel.Error, "UnsupportedAddressTypeException in TcpClient.connect");
		}			
		catch(SecurityException e)
		{
			Log( LogLevel.Error, "SecurityException in TcpClient.connect");
		}			
		catch(IOException e)
		{
			Log( LogLevel.Error, "IOException in TcpClient.connect");
		}
		catch(Exception e)
		{
			Log( LogLevel.Error, "Exception in TcpClient.connect");
		}
		
	}
	private void internalDisconnect(boolean fromThread) throws IOException, InterruptedException
	{
		// The first caller sets the flag and goes on. A second call returns at once, for example
		// from the reader catching ClosedChannelException after disconnect has closed the channel.
		if (_isClosing.getAndSet(true)) return;

		// The flag stays set in this case until the next connect clears it.
		if (_channel == null) return;   // nothing to do, the client hasn't been connected.

		// On the reader thread, interrupt and join are skipped, because a thread joining itself
		// would never return.
		if( !fromThread )
		{
			_thread.interrupt(); 	// wake the reader thread
		}
		_channel.close();			// will inform the thread that it should quit
		_selector.close();			// will inform the thread that it should quit
		if( !fromThread )
		{
			_thread.join(); 			// make sure the reader is shutdown
		}
		_channel = null;
		_selector = null;
		// OnDisconnected is queued only when the reader finds the connection gone, not on a
		// caller's disconnect. It is queued before the dispatcher is stopped.
		if(_listener != null && fromThread)
		{
			_dispatcher.addSequenceWait(new DispatchTaskOnDisconnected(_listener), "internalDisconnect" );
		}
		_dispatcher.stop();
	}
									
	public void disconnect() throws IOException, InterruptedException
	{
		internalDisconnect( false );
	}

	public void write(String data) throws IOException
	{
		// Sent as UTF-8.
		byte[] d = data.getBytes("UTF-8");
		write(d);
	}
			
	public void write(byte[] data) throws IOException
	{
		ByteBuffer b = ByteBuffer.allocate(data.length);
		b.put(data);
		b.flip();			
		// A nonblocking write may take fewer bytes than offered, so the loop repeats until the
		// buffer is drained.
		while (b.hasRemaining())
			_channel.write(b);
	}
			
	/**
	 * Must be called before the awaited bytes can arrive; otherwise process hands them to the
	 * listener in READ_ASYNC.
	 */
	public void BeginExactBlocked(int readExactLen)
	{
		_readExactEvent.reset();
		_readExactDoneEvent.reset();
		_readMode = READ_EXACT;
		_readExactLen = readExactLen;
	}
	
	public void BeginMatchPatternBlocked(String pattern)
	{
		_readExactEvent.reset();
		_readExactDoneEvent.reset();
		_readMode = READ_MATCH_PATTERN;
		_pattern = pattern;
		_patternArray = pattern.getBytes();
		// The window starts empty (_compPos 0) and has the same length as the pattern.
		_compArray = new byte[pattern.getBytes().length];
		_patternLen = _patternArray.length;
		_compPos = 0;
		_patternStream.reset();
	}

	/**
	 * Waits for the reader's signal, copies exactly _readExactLen bytes from the shared buffer,
	 * then restores READ_ASYNC and releases the reader, on timeout as well. currExactBuf must hold
	 * at least _readExactLen bytes. In any mode other than READ_EXACT it returns false without
	 * waiting.
	 */
	public boolean FinishExactBlocked( byte[] currExactBuf , int timeoutinMs) 
	{
		boolean Ok = false;

		switch(_readMode)
		{
			case READ_EXACT:
			{
				if( _readExactEvent.waitOne( timeoutinMs ) )
				{
					_buf.get(currExactBuf, 0, _readExactLen);
					Ok = true;					
				}
				_readMode = READ_ASYNC;
				_readExactDoneEvent.set();
			}
			break;
		}
		return Ok;
	}

	/**
	 * Appends everything received since BeginMatchPatternBlocked, up to and including the pattern,
	 * to bw. On timeout nothing is written, but the mode is still reset and the reader released.
	 */
	public boolean FinishMatchPatternBlocked(ByteArrayOutputStream bw,int timeoutinMs)
	{
		boolean Ok = false;

		switch(_readMode)
		{
			case READ_MATCH_PATTERN:
			{
				if( _readExactEvent.waitOne( timeoutinMs ) )
				{
					try
					{
						bw.write(_patternStream.toByteArray());
					}
					catch(IOException e)
					{
					}
					Ok = true;
				}
				_readMode = READ_ASYNC;
				_readExactDoneEvent.set();
			}
			break;
		}
		return Ok;
	}
	
	private void process(ByteBuffer buf)
	{
		// Bytes available on entry; the pattern loop consumes at most this many.
		int readLen = buf.remaining();
		switch(_readMode)
		{
			case READ_ASYNC:
				if(_listener != null)
				{
					_listener.OnRead(buf);
				}
				break;
			case READ_EXACT:
				// If fewer bytes are present, nothing is consumed. compact keeps them and the next
				// read adds to them, so the check repeats with more data: needing 8, reads of 5
				// and then 4 pass at 9.
				if (readLen >= _readExactLen)
				{
					_readExactEvent.set();
					// Waits up to 1000 ms for the Finish call to take its bytes and switch back to
					// READ_ASYNC.
					_readExactDoneEvent.waitOne(1000);
					// what follows the awaited bytes is for the listener
					if (_readMode == READ_ASYNC && buf.hasRemaining())
						process(buf);
				}
				break;
			case READ_MATCH_PATTERN:
				// keep the last _patternLen bytes in a sliding window and compare with the pattern
				for(int pos=0; pos< readLen;pos++)
				{
					byte b = buf.get();
					_patternStream.write(b);
					
					if (_compPos < _patternLen)
					{
						_compArray[_compPos++] = b;
					}
					else
					{
						// Once the window is full, it shifts left by one and the new byte goes
						// last. With pattern "END", the input "xEND" leaves "END" in the window,
						// which matches.
						for(int i = 0 ; i<_patternLen-1;i++)
						{
							_compArray[i] = _compArray[i + 1];
						}
						_compArray[_patternLen-1] = b;
					}
					if (Arrays.equals( _compArray,_patternArray))
					{
						_readExactEvent.set();
						_readExactDoneEvent.waitOne(1000);
						// what follows the pattern is for the listener
						if (_readMode == READ_ASYNC)
						{
							if (buf.hasRemaining())
								process(buf);
							return;
						}
					}
				}
				break;
		}	
	}

	private void doConnected()
	{
		_dispatcher.addSequence(new DispatchTaskOnConnected(), "doConnected" );
	}

	private String OP2Str( int op )
	{
		if( (op & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT )
		{
			return "OP_ACCEPT";
		}
		if( (op & SelectionKey.OP_CONNECT) == SelectionKey.OP_CONNECT )
		{
			return "OP_CONNECT";
		}
		if( (op & SelectionKey.OP_READ) == SelectionKey.OP_READ)
		{
			return "OP_READ";
		}
		if( (op & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE)
		{
			return "OP_WRITE";
		}
		return "Unknown OPCode";
	}
	public void run() 
	{
		if( GetIsDebugLoggingEnabled() )
		{
			Log( LogLevel.Debug, "TcpClient.run started thread:" + _thread.getId() );
		}
		_buf.clear();
		
		try 
		{
			_threadStarted.set();
			boolean quit = false;
			while(!quit) 
			{
				// Blocks until a key is ready or the selector is woken. Once the selector is
				// closed, a ClosedSelectorException leaves the loop through the catch below.
				int c = _selector.select();

				Set<SelectionKey> selectedKeys = _selector.selectedKeys();

				// A wakeup, such as the one connect makes after an immediate connect, returns 0
				// and goes back to select.
				if(c == 0) continue;

				for (SelectionKey key : selectedKeys) 
				{
					selectedKeys.remove(key);

					if (key.isConnectable()) 
					{
						// Switches interest to reads before the connection is finished, so data
						// sent right after connecting is picked up.
						_channel.register(_selector, SelectionKey.OP_READ);
						if ( !_connectInitiated.waitOne(1500) )
						{
							Log( LogLevel.Error, "TcpClient.run: No connect initiated within 1500 ms" );
						}
						synchronized (_connectLock)
						{
							if( !_connetedImmediatelly )
							{
								int attempts = 0;
								// Retries finishConnect until it returns true, pausing 50 ms
								// between the first attempts.
								while (!_channel.finishConnect()) 
								{
									if( attempts++ > 5 )
									{
										continue;
									}
									Thread.sleep(50);
								}
							}
						}
						Thread.sleep(50);

						// Queued to the dispatcher, like the immediate-connect case in connect.
						doConnected();
					}					
					else if (key.isReadable()) 
					{
						int numRead = _channel.read(_buf);
						// -1 means the peer closed the stream. The client shuts down from this
						// thread, which also queues OnDisconnected.
						if (numRead == -1) 
						{
							internalDisconnect( true );
							quit = true;
						}
						else
						{
							// flip lets process read what arrived; compact then moves any
							// unconsumed bytes, such as a partial exact read, to the front for the
							// next read.
							_buf.flip();
							process(_buf);
							_buf.compact();
						}
					}
				}
			}
		}
		catch(NoConnectionPendingException e)
		{
			Log( LogLevel.Error, "NoConnectionPendingException in TcpClient.run: Thread stopped. " + e.getMessage() );
			try
			{
				internalDisconnect( true );
			}
			catch(Exception ee)
			{
			}
		}			
		catch(ClosedChannelException e)
		{
			// Expected after disconnect closes the channel or selector, so it is not logged;
			// internalDisconnect then returns at once because _isClosing is already set.
			try
			{
				internalDisconnect( true );
			}
			catch(Exception ee)
			{
			}
		}			
		catch(ClosedSelectorException e)
		{
			try
			{
				internalDisconnect( true );
			}
			catch(Exception ee)
			{
			}
		}
		catch(IOException e)
		{
			Log( LogLevel.Error, "IOException in TcpClient.run: Thread stopped. " + e.getMessage() );
			try
			{
				internalDisconnect( true );
			}
			catch(Exception ee)
			{
			}
		}
		catch(Exception e)
		{
			// The full stack trace is logged, since this branch covers unexpected failures.
			Log( LogLevel.Error, "Exception in TcpClient.run: Thread stopped. " + e.getMessage() + "\n" + getStackTrace(e) );
			try
			{
				internalDisconnect( true );
			}
			catch(Exception ee)
			{
			}
		}
		if( GetIsDebugLoggingEnabled() )
		{
			Log( LogLevel.Debug, "TcpClient.run stopped thread:" + _thread.getId() );
		}
	}

	private String getStackTrace(Exception e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
														
}
