package Six.Sixp.Client;

/**
 * Protocol flags for the SIXP protocol.
 */
enum ProtocolFlag
{
    /** Start of message (S). */
	SOM(0x80),
	/** End of message (E). */
	EOM(0x40),
    /** Single message (SE). */
	SINGLE(SOM.getValue() + EOM.getValue());

	private int _protocolFlagValue;

    private ProtocolFlag(int protocolFlagValue)
    {
        _protocolFlagValue = protocolFlagValue;
    }

    public int getValue() 
    {
        return _protocolFlagValue;
    }
}
