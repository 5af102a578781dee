/*
 * Mutable holder for the values a login strategy returns. The login type starts as Unknown; the
 * user name, password, workstation id and ticket are null until set.
 */
package Six.Sixp.Client;

public class LoginCredentials
{
    private LoginType _type = LoginType.Unknown;
    private String _userName;
    private String _password;
    private String _workstationId;
    private String _ticket;

    /**
     * No setter checks its argument, so null or empty values are stored as given.
     */
    public void setType(LoginType loginType)
    {
        _type = loginType;
    }
    public LoginType getType()
    {
        return _type;
    }

    public void setUserName(String userName)
    {
        _userName = userName;
    }
    public String getUserName()
    {                    
        return _userName;
    }
    public void setPassword(String password)
    {
        _password = password;
    }
    public String getPassword()
    {                    
        return _password;
    }
    public void setWorkstationId(String workstationId)
    {
        _workstationId = workstationId;
    }
    public String getWorkstationId()
    {                    
        return _workstationId;
    }
    /**
     * The ticket has its own field, kept apart from the user name and password.
     */
    public void setTicket(String ticket)
    {
        _ticket = ticket;
    }
    public String getTicket()
    {                    
        return _ticket;
    }
}
