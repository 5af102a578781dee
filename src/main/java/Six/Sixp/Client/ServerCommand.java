package Six.Sixp.Client;

//
//  Six protocol commands sent to client
//
enum ServerCommand
{
	// Login's are answered 
	LoginResponse(0),

	// Logouts are answered
	LogoutResponse(1),

	// Gets are answered
	GetResponse(2),

	// Subscriptions are answered
	SubscribeResponse(3),

	// unsubscriptions are answered
	UnsubscribeResponse(4),

	// Connection was disconnected
	Disconnected(5),

	// Reset of the client requested
	Reset(6),

	// An update package
	Update(7),

	// A clear package
	Clear(8),
	
	// Ping
	Ping(9),
	
	// Status message
	Status(10),

	// Welcome message
	Welcome(11),
	
	// Long command
	Long(15);
	
	
	private int _ordinal;
	
	ServerCommand(int ordinal)
	{
		_ordinal = ordinal;
	}
	
	public int getOrdinal()
	{
		return _ordinal;
	}
	
	static final ServerCommand[] _values;
	
	public static ServerCommand fromInt(int ordinal) throws SixpExceptionInvalidParameter
	{
		for (ServerCommand s : _values)
		{
			if (s.getOrdinal() == ordinal)
			{
				return s;
			}
		}
		throw new  SixpExceptionInvalidParameter( "ServerCommand have no ordinal of " + ordinal);
	}
	
	static
	{
		_values = ServerCommand.values();
	}
}
