package Six.Sixp.Client;

/**
 * Indicates subscribed data format.
 */
public enum AcceptFormat {
    /**
     * Unknown. Not supposed to occur in incoming message
     */
    None(0),

    /**
     * Subscribed data will be marshalled to DataTable,
     * one of the messages within block does not have Dx element at all
     */
    Table(1),

    /**
     * Data will be sent as list of key-value pairs Field[]
     */
    Text(2),

    /**
     * Data will be sent as XML, in this case all messages in the blocks
     * have Dx element
     */
    Xml(4),

    /**
     * Data will be sent as JSON, in this case all messages in the blocks
     * have Js element
     */
    Json(8);
    
    private int _ordinal;
    
    AcceptFormat(int ordinal) {
        _ordinal = ordinal;
    }
    
    /**
     * Gets ordinal value of this instance.
     */
    public int getOrdinal( ) {
        return _ordinal;
    }
}
