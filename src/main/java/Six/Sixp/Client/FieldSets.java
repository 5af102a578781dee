/*
 * Caches field sets by the string key they were added under, and locks the shared table for every
 * read, write and clear.
 */
package Six.Sixp.Client;

import java.util.Hashtable;

class FieldSets
{
    private Hashtable<String, FieldInfoSet> _fieldSets = new Hashtable<String, FieldInfoSet>();
    
    public FieldSets()
    {        
    }

    public FieldInfoSet Get(String fsprl)
    {
        synchronized (_fieldSets)
        {
            // Get returns null for a key that was never added or was cleared; Add with an existing
            // key replaces the earlier set.
            if (!_fieldSets.containsKey(fsprl))
            {
                return null;
            }
            return _fieldSets.get(fsprl);
        }
    }

    public void Add(String fsprl, FieldInfoSet fieldSet)
    {
        synchronized (_fieldSets)
        {
            _fieldSets.put(fsprl, fieldSet);
        }
    }


    public void Clear()
    {
        synchronized (_fieldSets)
        {
            _fieldSets.clear();
        }
    }
}
