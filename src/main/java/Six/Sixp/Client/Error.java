package Six.Sixp.Client;

public enum Error
{
    /// <summary>
    /// Returned from server when user moves from one workstation to another  
    /// because of ticket login, preloading. 
    /// </summary>
    ServerTicketExpired(-1),  
    /// <summary>
    /// Request interest from another workstation. 
    /// </summary>
    ServerSwitchedWid(-2),  
    /// <summary>
    /// Emergency login expired. 
    /// </summary>
    ServerEmergencyLoginExpired(-3),  
    /// <summary>
    /// Another session with same indentity. 
    /// </summary>
    ServerOtherSessionLoggedIn(-4),
    //// This is just a place holder for a non-error.
    NoError(0),
    /// <summary>
    /// General error. 
    /// </summary>
    General(1),           
    /// <summary>
    /// Invalid parameter. 
    /// </summary>
    InvalidParameter(2),  
    /// <summary>
    /// Connect error. 
    /// </summary>
    Connect(3),           
    /// <summary>
    /// Proxy server error. 
    /// </summary>
    Proxy(4),             
    /// <summary>
    /// User is not logged in. 
    /// </summary>
    NotLoggedIn(5),       
    /// <summary>
    /// Disconnected.
    /// </summary>
    Disconnected(6),      
    /// <summary>
    /// Timed out.
    /// </summary>
    Timeout(7),
    /// <summary>
    /// Server side errors below. 
    /// Bad request. 
    /// </summary>
    ServerBadRequest(400),                
    /// <summary>
    /// No credentials or invalid credentials. 
    /// </summary>
    ServerUnauthorized(401),              
    /// <summary>
    /// File or table not found. 
    /// </summary>
    ServerNotFound(404),                  
    /// <summary>
    /// Method not allowed. 
    /// </summary>
    ServerNotAllowed(405),                
    /// <summary>
    /// Unacceptable request. 
    /// </summary>
    ServerNotAcceptable(406),             
    /// <summary>
    /// Invalid ticket provided. 
    /// </summary>
    ServerInvalidTicket(407),             
    /// <summary>
    /// Internal server error. 
    /// </summary>
    ServerInternalServerError(500),       
    /// <summary>
    /// Requested function/value not implemented. 
    /// </summary>
    ServerNotImplemented(501),            
    /// <summary>
    /// Service unavailable. 
    /// </summary>
    ServerServiceUnavailable(503),        
    /// <summary>
    /// SIXP version not supported. 
    /// </summary>
    ServerVersionNotSupported(505),       
    /// <summary>
    /// Returned to client when server is overloaded causing users to be logged out. 
    /// </summary>
    ServerLoggedOff(700),                 
    /// <summary>
    /// Unknown error !
    /// </summary> 
    ServerUnknownError(999);

    private int _errno;
    static final Error[] _values = Error.values();

    private Error(int errno)
    {
        _errno = errno;
    }

    public int getErrno()
    {
        return _errno;
    }

    /// Return the error code represented by the integer.
    public static Error fromInt(int errno) throws SixpExceptionInvalidParameter 
    {
        for (Error value : Error._values) {
            if (value.getErrno() == errno) {
                return value;
            }
        }
        throw new SixpExceptionInvalidParameter("Error have no ordinal of " + errno);
    }

}
