/*
 * Kinds of record update; fromInt maps a zero-based ordinal, e.g. 2 to Delete.
 */
package Six.Sixp.Client;

public enum UpdateType
{
	New,
    Change,
    Delete,
    Initial;

    
    private static UpdateType[] _values = values();  
    public static UpdateType fromInt (int index)
    {
    	return _values[index];
    }
    
}
