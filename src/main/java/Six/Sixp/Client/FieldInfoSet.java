package Six.Sixp.Client;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class FieldInfoSet
{
    private Vector<FieldInfo> _fields; // All fields.
    private ArrayList<FieldInfo> _keyFields; //Key fields;
    private Hashtable<String, FieldInfo> _nameLookup; // Store the names to make lookups by name faster. 

    public FieldInfoSet(Vector<FieldInfo> fields)
    {
        _fields = fields;
        _keyFields = new ArrayList<FieldInfo>(10);
        for (FieldInfo f : _fields)
        {
            if ((f.GetFieldFlags() & FieldFlagsDef.Key) == FieldFlagsDef.Key)
            {
                _keyFields.add(f);
            }
        }
    }

    /**
     * Gets the list of fields.
     * 
     * @return The fields.
     */
    public Vector<FieldInfo> elements()
    {
        return _fields;
    }

    /**
     * Gets the list of key fields.
     * 
     * @return The key fields.
     */
    public ArrayList<FieldInfo> KeyElements()
    {
        return _keyFields;
    }

    /**
     * Gets the fields count.
     * 
     * @return The number of fields.
     */
    public int size()
    {
        return _fields.size();
    }

    /**
     * Gets a field by its index.
     * 
     * @param index
     *            The index of the field.
     * @return The field.
     */
    public FieldInfo get(int index)
    {
        return _fields.get(index);
    }

    /**
     * Gets a field by its name.
     * 
     * @param name
     *            The name of the field.
     * @return The field.
     */
    public synchronized FieldInfo get(String name)
    {
        if (_nameLookup == null)
        {
            _nameLookup = new Hashtable<String, FieldInfo>();

            // Make a lookup table by field name.
            for (FieldInfo fieldInfo : _fields)
            {
                _nameLookup.put(fieldInfo.GetName(), fieldInfo);
            }
        }
        if (_nameLookup.containsKey(name)) 
        {
            return _nameLookup.get(name);
        }
        return null;
    }
}
