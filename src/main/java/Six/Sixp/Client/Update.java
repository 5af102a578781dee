/*
 * Holds one record update, made of its kind, numeric record id, string key and an array of field
 * values, and compares updates by value over all four.
 */
package Six.Sixp.Client;

public class Update
{
	//contains zero or many field updates
    private UpdateType _updateType;
    private long _recordId;
    private String _key;
    private Field _fields[];


    /**
     * Package-private, so updates are created only inside this package; the fields array reference
     * is stored as given.
     */
    Update(UpdateType updateType, long recordId, String key, Field[] fields)
    {
        _updateType = updateType;
        _recordId = recordId;
        _key = key;
        _fields = fields;
    }

    public UpdateType GetUpdateType()
    {
        return _updateType;
    }

    public long GetRecordId()
    {
        return _recordId;
    }

    public String GetKey()
    {
        return _key;
    }

    public Field[] GetFields()
    {
        return _fields;
    }
    
    @Override
    public boolean equals(Object o)
    {
    	if (!(o instanceof Update))
    		return false;
    	Update u = (Update)o;
    	if(_updateType != u._updateType)
    		return false;
    	if(_recordId != u._recordId)
    		return false;
    	if(! _key.equals( u._key) )
    		return false;
    	// Lengths must match before the loop, which then compares position by position, so the
    	// same fields in another order make updates unequal.
    	if(_fields.length != u._fields.length)
    		return false;
    	
    	for(int i = 0; i < _fields.length; ++ i)
    	{
    		if(! _fields[i].equals(u._fields[i]))
    			return false;
    	}
    	
    	return true;
    }
}
