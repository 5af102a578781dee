package Six.Sixp.Client;

/**
 * Login type flags.
 */
public enum LoginType
{
    /**
     * Unknown type.
     */
    Unknown(0),
    /**
     * Login with user name and password.
     */
	Password(1),
    /**
     * Login with ticket.
     */
    Ticket(2),
    /**
     * Login with emergency ticket.
     */
    Emergency(3);

    private int _ordinal;
    static final LoginType[] _values = LoginType.values();

    private LoginType(int ordinal)
    {
        _ordinal = ordinal;
    }

    public int getOrdinal()
    {
        return _ordinal;
    }

    /// Return the LoginType represented by the integer.
    public static LoginType fromInt(int ordinal) throws SixpExceptionInvalidParameter
    {
        for (LoginType value : LoginType._values)
        {
            if (value.getOrdinal() == ordinal) return value;
        }
        throw new SixpExceptionInvalidParameter("LoginType have no ordinal of " + ordinal);
    }

}
