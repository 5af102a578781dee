/*
 * Turns a session's asynchronous request callbacks into blocking one-shot queries that return a
 * filled record set or a text answer. Each query runs under _lock: it clears shared state, starts
 * the request and waits on _stop. The table-filled, text or error callback sets _stop after
 * writing the field that the waiting thread then reads. Only one query per instance runs at a
 * time.
 */
package Six.Sixp.Client;

import java.util.Vector;

class SnapshotRequester implements Six.Sixp.Client.ISnapshotRequester, IRequestEventListener
{
	ISession _session;
	/**
	 * Reset before each request and set by OnTableFilled, OnText or OnError to release the waiting
	 * query.
	 */
	ManualResetEvent _stop;
	Object _lock = new Object();
	RecordSet _rs;
	String _text;
	ErrorItem _lastErr;
	/**
	 * True between OnInitTable and OnTableFilled; only updates in that window become rows.
	 */
	boolean _initTable;
	boolean _textQuery;
	int _numRecords;
	
	SnapshotRequester(ISession session)
	{
		_session=session;
		_stop = new ManualResetEvent(false);
		_textQuery = false;
		_text = null;
		_rs = null;
		_numRecords = 0;
	}
	public IRecordSet Query(String prl,int timeout) throws SixpExceptionInvalidParameter, SixpExceptionNotLoggedIn, SixpException
	{
		if( timeout <=0 ) throw  new SixpExceptionInvalidParameter("Invalid timeout");
		if( prl == null || prl.isEmpty() ) throw  new SixpExceptionInvalidParameter("Invalid prl");
		
		synchronized (_lock)
		{
			// Keeps OnFieldSetReceived building a record set for this table query.
			_textQuery = false;
			_stop.reset();
			_rs = null;
			_lastErr = null;
			IRequest rq = _session.CreateRequest(prl, AcceptFormat.Table, false, this);
			rq.ExecuteAsync();
			// The timeout is in seconds; 5 waits up to 5000 ms.
			boolean answered = _stop.waitOne( timeout * 1000 );
			// The request is disposed before either exception below, so it is released on timeout
			// and on error as well.
			rq.Dispose();
			if( !answered ) throw new SixpException(Error.Timeout, "Timeout");
			// An error reported by the callback takes precedence over any rows already collected.
			if( _lastErr != null) throw new SixpException(_lastErr.GetError(), _lastErr.GetErrorMsg());
			
			return _rs;	
		}
		
	}
	public String QueryText(String prl, int timeout, AcceptFormat format) throws SixpExceptionInvalidParameter, SixpExceptionNotLoggedIn, SixpException
	{
		if( timeout <=0 ) throw  new SixpExceptionInvalidParameter("Invalid timeout");
		if( prl == null || prl.isEmpty() ) throw  new SixpExceptionInvalidParameter("Invalid prl");
		// Only Text, Xml and Json are accepted; table answers go through Query.
		if( format != AcceptFormat.Text && format != AcceptFormat.Xml && format != AcceptFormat.Json ) throw new SixpExceptionInvalidParameter("Invalid format");
		
		synchronized (_lock)
		{
			// With this flag set, OnFieldSetReceived builds no record set, so _rs stays null.
			_textQuery = true;
			_stop.reset();
			_text = null;
			_lastErr = null;
			IRequest rq = _session.CreateRequest(prl, format, false, this);
			rq.ExecuteAsync();
			boolean answered = _stop.waitOne( timeout * 1000 );
			rq.Dispose();
			if( !answered ) throw new SixpException(Error.Timeout, "Timeout");
			if( _lastErr != null) throw new SixpException(_lastErr.GetError(), _lastErr.GetErrorMsg());
			
			return _text;
		}
		
	}

	public void OnInitTable(IRequest request,int numRecords) 
	{
		_initTable = true;
		// Stored so OnFieldSetReceived can size the record set it creates.
		_numRecords = numRecords;
	}
	public void OnTableFilled(IRequest request)
	{
		_initTable = false;
		_stop.set();
	}
	public void OnRecordUpdate(IRequest request,Vector<Update> updates)
	{
		// Updates that arrive outside the initial fill are dropped, so the result holds only the
		// snapshot.
		if( _initTable == false ) return;
		for(Update u : updates)
		{
			// Rows are added only once a field set has arrived and created _rs.
			if(_rs != null)
			{
				_rs.AddRow( u );
			}
		}
	}
	public void OnClearTable(IRequest request)
    {
    }
    public void OnError(IRequest request, Error errorCode , String errorMessage)
    {
        // Stored before _stop is set, so the waiting query finds the error when it wakes.
        _lastErr = new ErrorItem( errorCode, errorMessage);
        _stop.set(); 
    }
    public void OnFieldSetReceived(IRequest request, FieldInfoSet fieldSet)
    {
        if( _textQuery ) return;
		// Made before the rows arrive, since OnRecordUpdate adds rows only to an existing record
		// set.
		_rs = new RecordSet(fieldSet, _numRecords);
    }
    public void OnText(IRequest request,String text)
    {
        // Stored before _stop is set, so the waiting query returns this text.
        _text = text;
        _stop.set(); 
    }
    public void OnDestroyed(IRequest request)
    {
    }

}
