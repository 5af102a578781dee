package Six.Sixp.Client;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

//
// Class for an ongoing request
//
class Request implements IRequest {
	// Types of request
	enum CmdType {
		None, Login, Get, Subscribe
	}

	// Task delivering an error to the event handler on the dispatcher thread
	private class RequestOnErrorTask implements ISixDispatchSequenceTask {
		ManualResetEvent _completionEvent;
		IRequestEventListener _localEventHandler;
		IRequest _localRequest;
		Error _localErrorCode;
		String _localErrorMessage;

		public RequestOnErrorTask(IRequestEventListener eventHandler, IRequest request,
				Error errorCode, String errorMessage) {
			_localEventHandler = eventHandler;
			_localRequest = request;
			_localErrorCode = errorCode;
			_localErrorMessage = errorMessage;
		}

		public void SetCompletionEvent(ManualResetEvent event) {
			_completionEvent = event;
		}

		public void WaitForCompletion() {
			if (_completionEvent != null) {
				try {
					_completionEvent.waitOne();
				} catch (Exception e) {
				}
			}
		}

		public void ExecuteTask() {
			try {
				if (_localEventHandler != null) {
					_localEventHandler.OnError(_localRequest, _localErrorCode, _localErrorMessage);
				}
			} catch (Exception e) {
			}

			// Release anyone waiting for the error to be delivered
			if (_completionEvent != null) {
				_completionEvent.set();
			}
		}
	}

	// Class for encoding and decoding six messages
	EncodingDictionary _dictionary = new EncodingDictionary();

	// Last record id sent by server for a subscription
	long _lastRecordId;

	// The session
	private Session _sess;

	// Event handler
	private IRequestEventListener _eventHandler;

	// Event used to await that request has deinited
	private ManualResetEvent _destroyedEvent;

	// True if request is deinited from session, not by user
	private boolean _fromSession;

	// True if request has errored
	private boolean _error;

	// Fieldset for the request
	private FieldInfoSet _fieldSet;

	// True if fieldset is in the fetch step
	private boolean _isFieldSetGet;

	// True if request is unsubscribing
	private boolean _isUnSubScribing;

	// True if request is subscription
	private boolean _isSubscription;

	// True if request has been subscribed to
	private boolean _isSubScribed;

	// True if request has been disposed
	private boolean _isDisposed;

	// Records accept format
	private AcceptFormat _format;

	// Unique id of the request
	private int _id;

	// Full PRL including parameters. Used when sending request
	private String _prl;

	// PRL, truncated of parameters. Used when getting fieldset of request
	private String _fsPrl;

	// Type of request
	private CmdType _cmd;

	// Hashtable of keys for this request
	private Hashtable<Long, String> _keys;

	// True if request have been deinited
	private boolean _isDeleted;

	// Timestamp for when deleted
	private Calendar _deleteTimestamp;

	// Wait point used by execute
	private ManualResetEvent _executedDoneEvent = new ManualResetEvent(false);

	// True when executing synced
	private boolean _executeSync;

	// Last error used by execute when synced
	private ErrorItem _lastError;

	// Fieldset is in fetch step
	boolean getIsFieldSetGet() {
		return _isFieldSetGet;
	}

	// True if request is a subscription
	boolean getIsSubscription() {
		return _isSubscription;
	}

	// True if subscribed
	boolean getIsSubScribed() {
		return _isSubScribed;
	}

	// Set subscribed state
	void setIsSubScribed(boolean isSubscribed) {
		_isSubScribed = isSubscribed;
	}

	// Type of command
	CmdType getCmd() {
		return _cmd;
	}

	// Keys table
	Hashtable<Long, String> getKeys() {
		return _keys;
	}

	// Set last recid for subscription.
	void SetLastRecId(long recId) {
		_lastRecordId = recId;
	}

	// Get Last recid for subscription
	long GetLastRecId() {
		return _lastRecordId;
	}

	// True if deleted
	boolean GetIsDeleted() {
		return _isDeleted;
	}

	// True if disposed
	boolean GetIsDisposed() {
		return _isDisposed;
	}

	// Set timestamp, when disposed
	void SetDeleteTimestamp(Calendar deleteTimestamp) {
		_deleteTimestamp = deleteTimestamp;
	}

	// Get timestamp, when disposed, null if not disposed
	Calendar GetDeleteTimestamp() {
		return _deleteTimestamp;
	}

	// Constructor
	Request(Session sess, String prl, AcceptFormat format, boolean subscribe,
			IRequestEventListener eventHandler)
			throws SixpExceptionInvalidParameter {

		_error = false;
		_lastError = new ErrorItem(Error.NoError, "");
		_destroyedEvent = new ManualResetEvent(false);
		_isDisposed = false;

		// Only table is allowed for subscribing.
		if (subscribe && format != AcceptFormat.Table)
			throw new SixpExceptionInvalidParameter(
					"Only table format is valid on a subscription request");

		this._isSubscription = subscribe;
		this._isFieldSetGet = false;
		this._sess = sess;
		this._format = format;

		// Get unique id for the session
		_id = _sess.getMessageIds().GetId();

		// Only need to remove meta from prl once per request
		if (prl == null) {
			// If PRL is null, request is a login
			this._cmd = CmdType.Login;
		} else {
			if (_isSubscription) {
				this._cmd = CmdType.Subscribe;
			} else {
				this._cmd = CmdType.Get;
			}

			// Remove initial sixp tags
			if (prl.startsWith("sixp:")) {
				prl = prl.substring(5);
			}

			// Remove parameters
			if (prl.endsWith(";text")) {
				prl = prl.substring(0, prl.length() - 5);
			}

			// Remove parameters
			if (prl.endsWith(";xml")) {
				prl = prl.substring(0, prl.length() - 4);
			}

			_prl = prl;

			// Store PRL truncated after path parameters
			int p = prl.indexOf('?');

			if (p == -1) {
				_fsPrl = prl;
			} else {
				_fsPrl = prl.substring(0, p);

				String param = prl.substring(p).trim();

				// Keep a sample parameter in the fieldset PRL
				if (param.startsWith("?~sample=\"")) {
					p = param.substring(11).indexOf("\"");

					if (p != -1)
						_fsPrl += param.substring(0, 11 + p + 1);
				}
			}
		}

		_fieldSet = null;
		_keys = new Hashtable<Long, String>();
		// Start with No records received yet
		_lastRecordId = 0;

		// Set event listener
		_eventHandler = eventHandler;

		// Not subscribed yet
		_isSubScribed = false;

		// Not yet unsubscribing
		_isUnSubScribing = false;

		// Not deleted
		_isDeleted = false;
	}

	public boolean getIsInErrorState() {
		return _error;
	}

	public int getId() {
		return _id;
	}

	public FieldInfoSet getFieldSet() {
		return _fieldSet;
	}

	public String getPrl() {
		return _prl;
	}

	public String getFSPrl() {
		return _fsPrl;
	}

	public AcceptFormat getFormat() {
		return _format;
	}

	// Synchronous execute command
	public void Execute() throws SixpException {
		// If already deleted by server, then we must discard ALL commands

		if (_isDeleted)
			return;

		if (_error)
			return;
		
		_executeSync = true;
		_lastError.SetError(Error.NoError);

		// Make sure its reset
		_executedDoneEvent.reset();

		// Execute async, will signal done
		internalExecute();

		// Wait for done
		_executedDoneEvent.waitOne();

		if (_lastError.GetError() != Error.NoError) {
			switch (_lastError.GetError()) {
			case Timeout:
				throw new SixpExceptionGeneral(_lastError.GetErrorMsg());
			case General:
				throw new SixpExceptionGeneral(_lastError.GetErrorMsg());
			case Connect:
				throw new SixpExceptionConnect(_lastError.GetErrorMsg());
			case Disconnected:
				throw new SixpExceptionGeneral(_lastError.GetErrorMsg());
			case InvalidParameter:
				throw new SixpExceptionInvalidParameter(_lastError.GetErrorMsg());
			case NotLoggedIn:
				throw new SixpExceptionNotLoggedIn(_lastError.GetErrorMsg());
			case Proxy:
				throw new SixpExceptionProxy(_lastError.GetErrorMsg());
			default:
				throw new SixpException(_lastError.GetError(), _lastError.GetErrorMsg());
			}
		}												
	}

	// ASYNC Request starting the get of fieldset
	public void ExecuteAsync() {
		// If already deleted by server, then we must discard ALL commands
		if (_isDeleted)
			return;

		if (_error)
			return;

		_lastError.SetError(Error.NoError);
		_executeSync = false;

		internalExecute();
	}

	public void SignalDone() {
		if (_executeSync)
			_executedDoneEvent.set();
	}

	public void SignalErrorWait(Error error, String errMsg) {
		if (_executeSync) {
			_lastError.SetError(error);
			_lastError.SetErrorMsg(errMsg);
			_executedDoneEvent.set();
		} else {
			OnErrorWait(error, errMsg);
		}
	}

	public void SignalErrorAsync(Error error, String errMsg) {
		if (_executeSync) {
			_lastError.SetError(error);
			_lastError.SetErrorMsg(errMsg);
			_executedDoneEvent.set();
		} else {
			OnErrorAsync(error, errMsg);
		}
	}

	public void internalExecute() {
		// If output format is table, then need to check if session already has
		// a fieldset for this request
		if (_format == AcceptFormat.Table) {
			_fieldSet = _sess.getFieldSets().Get(_fsPrl);

			// If no fieldset available, need to ask for the fieldset first
			if (_fieldSet == null) {
				_isFieldSetGet = true;

				if (_sess.getClient().GetIsDebugLoggingEnabled()) {
					_sess.getClient()
							.Log(LogLevel.Debug,
									"IE Command - Req: ID:%d execute FS:%b SUB:%b %s",
									_id, _isFieldSetGet, _isSubscription,
									_fsPrl + "#fs");
				}

				// Now sends the get on the fieldset
				EncodingBuffer fbuf = new EncodingBuffer(10000);
				fbuf.AddInt(_id);

				fbuf.AddString(_fsPrl + "#fs");
				fbuf.AddUInt64(AcceptFormat.Table.getOrdinal());
				fbuf.CreateHeader((byte) ProtocolFlag.SINGLE.getValue(),
						(byte) ClientCommand.Get.getValue(), -1);

				try {
					_sess.ExecuteCommand(this, fbuf);
				} catch (IOException e) {
					_sess.getClient()
							.Log(LogLevel.Error,
									"IE Command - Req: ID:%d execute FS:%b SUB:%b %s",
									_id, _isFieldSetGet, _isSubscription,
									_fsPrl + "#fs Exception:" + e.getMessage());
					
					SignalErrorWait(Error.General, "Exception at execute FS get");
				}
				return;
			}

			// If event handler set, signal fieldset
			if (_eventHandler != null) {
				_eventHandler.OnFieldSetReceived(this, _fieldSet);
			}

			//
			// Fallthrough:
			//
			// We already have a fieldset, then just send the request
		}

		//
		// Send req
		//
		ExecutePart2();
	}

	private void ExecutePart2() {

		if (_sess.getClient().GetIsDebugLoggingEnabled()) {
			_sess.getClient().Log(LogLevel.Debug,
					"EP2 Command - Req: ID:%d execute FS:%b SUB:%b %s", _id,
					_isFieldSetGet, _isSubscription, _prl);
		}

		// Send Get or Subscribe, depending on subscription
		EncodingBuffer buf = new EncodingBuffer(10000);
		if (_isSubscription) {
			buf.AddInt(_id);
			buf.AddString(_prl);
			buf.AddInt(_id);
			buf.AddUInt64(AcceptFormat.Table.getOrdinal());

			buf.CreateHeader((byte) ProtocolFlag.SINGLE.getValue(),
					(byte) ClientCommand.Subscribe.getValue(), -1);
		} else {
			_cmd = CmdType.Get;

			buf.AddInt(_id);
			buf.AddString(_prl);
			buf.AddUInt64(_format.getOrdinal());

			buf.CreateHeader((byte) ProtocolFlag.SINGLE.getValue(),
					(byte) ClientCommand.Get.getValue(), -1);
		}

		try {
			_sess.ExecuteCommand(this, buf);
		} catch (IOException e) {
			_sess.getClient()
					.Log(LogLevel.Error,
							"EP2 Command - Req: ID:%d execute FS:%b SUB:%b %s",
							_id, _isFieldSetGet, _isSubscription,
							_prl + "Exception:" + e.getMessage());
			
			SignalErrorWait(Error.General, "Exception at execute get");
		}
	}

	// Send unsubscription to server
	void Unsubscribe() {
		// Check that request is subscription
		if (!_isSubscription)
			return;

		// At the moment only single unsubscribe allowed at same time
		if (_isUnSubScribing)
			return;

		if (!_isSubScribed)
			return;

		_isUnSubScribing = true;

		if (_sess.getClient().GetIsDebugLoggingEnabled() == true) {
			_sess.getClient().Log(
					LogLevel.Debug,
					"Command - Req: ID:%d execute unsubscribe %s",
					getId(), getPrl());
		}

		EncodingBuffer buf = new EncodingBuffer(10000);

		buf.AddInt(getId());
		buf.AddInt(getId());

		buf.CreateHeader((byte) ProtocolFlag.SINGLE.getValue(),
				(byte) ClientCommand.Unsubscribe.getValue(), -1);

		try {
			_sess.ExecuteCommand(this, buf);
		} catch (IOException e) {
			_sess.getClient().Log(LogLevel.Error,
					"Exception at Command - Req: ID:%d execute unsubscribe %s ()", getId(),
					getPrl());
		}
	}

	// Make request ready for sending a new get/subscribe
	void reset() {
		_isSubScribed = false;
		_isUnSubScribing = false;
	}

	void OnErrorWait(Error errorCode, String errorMessage) {
		try {
			// Error the request
			_error = true;
			
			_sess.getDispatcher().addSequenceWait(new RequestOnErrorTask(_eventHandler, this, errorCode, errorMessage), "Request.OnError");
			
		} catch (Exception ex) {
			// Handle user exception and continue
			_sess.getClient()
					.Log(LogLevel.Error,
							ex,
							"Session.OnError: Escaped exception handled:"
									+ ex.getMessage() + "\n" + getStackTrace(ex));
		}
	}
	
	void OnErrorAsync(Error errorCode, String errorMessage) {
		try {
			// Error the request
			_error = true;
			
			_sess.getDispatcher().addSequence(new RequestOnErrorTask(_eventHandler, this, errorCode, errorMessage), "Request.OnError");
		} catch (Exception ex) {
			// Handle user exception and continue
			_sess.getClient()
					.Log(LogLevel.Error,
							ex,
							"Session.OnError: Escaped exception handled:"
									+ ex.getMessage() + "\n" + getStackTrace(ex));
		}		
	}

	void OnFieldsetReceived(FieldInfoSet fieldSet) {
		try {
			// fieldset has been received, now sends the request
			_isFieldSetGet = false;
			_fieldSet = fieldSet;

			// Send fieldset received to user
			if (_eventHandler != null) {
				_eventHandler.OnFieldSetReceived(this, _fieldSet);
			}

			ExecutePart2();

		} catch (Exception ex) {
			// Handle user exception and continue
			_sess.getClient()
					.Log(LogLevel.Error,
							ex,
							"Session.OnFieldsetReceived: Escaped exception handled:"
									+ ex.getMessage() + "\n" + getStackTrace(ex));
		}
	}

	void OnRecordUpdate(Vector<Update> updates) {
		try {
			if (_eventHandler != null) {
				_eventHandler.OnRecordUpdate(this, updates);
			}
		} catch (Exception ex) {
			// Handle user exception and continue
			_sess.getClient()
					.Log(LogLevel.Error,
							ex,
							"Session.OnRecordUpdate: Escaped exception handled:"
									+ ex.getMessage() + "\n" + getStackTrace(ex));
		}
	}

	void OnInitTable(int numRecords) {
		try {
			if (_eventHandler != null) {
				_eventHandler.OnInitTable(this, numRecords);
			}
		} catch (Exception ex) {
			// Handle user exception and continue
			_sess.getClient()
					.Log(LogLevel.Error,
							ex,
							"Session.OnInitTable: Escaped exception handled:"
									+ ex.getMessage() + "\n" + getStackTrace(ex));
		}
	}

	void OnTableFilled() {
		try {
			if (_eventHandler != null) {
				_eventHandler.OnTableFilled(this);
			}
		} catch (Exception ex) {
			// Handle user exception and continue
			_sess.getClient()
					.Log(LogLevel.Error,
							ex,
							"Session.OnTableFilled: Escaped exception handled:"
									+ ex.getMessage() + "\n" + getStackTrace(ex));
		}
	}

	void OnClearTable() {
		try {
			if (_eventHandler != null) {
				_eventHandler.OnClearTable(this);
			}
		} catch (Exception ex) {
			// Handle user exception and continue
			_sess.getClient()
					.Log(LogLevel.Error,
							ex,
							"Session.OnClearTable: Escaped exception handled:"
									+ ex.getMessage() + "\n" + getStackTrace(ex));
		}
	}

	void OnText(String text) {
		try {
			if (_eventHandler != null) {
				_eventHandler.OnText(this, text);
			}
		} catch (Exception ex) {
			// Handle user exception and continue
			_sess.getClient()
					.Log(LogLevel.Error,
							ex,
							"Session.OnText: Escaped exception handled:"
									+ ex.getMessage() + "\n" + getStackTrace(ex));
		}
	}

	void OnDestroyed() {
		// Notify destroyed; when the session disposed the request, Deinit notifies
		if (_eventHandler != null && !_fromSession) {
			_eventHandler.OnDestroyed(this);
		}

		// Now signals that it is ok to go on
		if (!_fromSession)// signalled from server, not session
			_destroyedEvent.set();
		else {
			// Signalled by session, now quitting callstack so can deinit
			Deinit();
		}
	}

	// Deallocate any resources used by the request.
	private void Deinit() {
		// Avoid disposing twice
		if (_isDisposed)
			return;

		if (_sess.getClient().GetIsDebugLoggingEnabled()) {
			_sess.getClient().Log(LogLevel.Debug,
					"Request.Deinit in: Dispose req %d. Prl=%s. Num Id in use %s",
					getId(), getPrl(), _sess.getMessageIds().InUse());
		}

		_isDisposed = true;

		// If request was disposed by session, do not signal server
		if (!_fromSession) {
			// Was request not already removed from server?
			if (_isSubScribed) {
				// Send unsubscribe to server, disregard error
				_destroyedEvent.reset();
				Unsubscribe();

				if (_sess.getClient().GetIsDebugLoggingEnabled() == true) {
					_sess.getClient().Log(LogLevel.Debug,
							"Request.Deinit: Waiting for unsubscribe ok req %d.", getId());
				}

				int timeOut = 3000;

				// Wait for server to report back
				if (!_destroyedEvent.waitOne(timeOut))	{
					if (_sess.getClient().GetIsDebugLoggingEnabled() == true) {
						_sess.getClient().Log(LogLevel.Debug,
								"Request.Deinit: Timeout on unsubscribe req %d.", getId());
					}
				} 
				else {
					// got it ok and destroyed event should have been called
					if (_sess.getClient().GetIsDebugLoggingEnabled() == true) {
						_sess.getClient().Log(LogLevel.Debug,
								"Request.Deinit: Got unsubscribe ok req %d.", getId());
					}
				}
			} else {
				// Not subscribed, so nothing to send to server; just signal
				// that the request is destroyed
				if (_eventHandler != null) {
					_eventHandler.OnDestroyed(this);
				}
			}
		} else {
			// Signal that destroyed is done
			if (_eventHandler != null) {
				_eventHandler.OnDestroyed(this);
			}
		}

		_isDeleted = true;
		_deleteTimestamp = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		
		_sess.DeleteRequest(_id);
		
		_keys.clear();
		// Start with No records received yet
		_lastRecordId = 0;
		_eventHandler = null;

		if (_sess.getClient().GetIsDebugLoggingEnabled()) {
			_sess.getClient().Log(LogLevel.Debug,
					"Request.Deinit out: Dispose req %d. Prl=%s. Num Id in use %s",
					getId(), getPrl(), _sess.getMessageIds().InUse());
		}

		_sess = null;
	}

	// Called when session is disposing
	void DisposeFromSession(boolean doUnSubscribe) {
		_fromSession = true;

		if (doUnSubscribe) {
			if (_isSubScribed) {
				// Unsubscribe side call back Deinit
				Unsubscribe();
			} else {
				// Deinit, wont need callstack now since Deinit is called at
				// once
				Deinit();
			}
		} else {
			// Dont unsubscribe at all
			Deinit();
		}
	}

	// Public Dispose might result in an unsubscribe, destroyed event, and
	// waiting for it
	// It is the users responsibility to not call this from any of the Request
	// or Session callbacks
	public void Dispose() {

		Deinit();

	}

	private String getStackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

}
