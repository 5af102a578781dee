package Six.Sixp.Client;

import java.util.Hashtable;

    /**
     * Publish received message represented as array of Field objects and provides access to the records.
     */
    class DataRow implements IDataRow
    {
        private long _recordId;
        private String _key;
        private Hashtable<String, Integer> _nameToIndex;
        private Field[] _fields;

        DataRow( long recordId,  String key, FieldInfoSet fs, Field[] fields, Hashtable<String, Integer> nameToIndex)
        {
            this._recordId = recordId;
            this._key = key;
            this._nameToIndex = nameToIndex;
            _fields = new Field[fs.size()];

            for ( FieldInfo f : fs.elements())
                _fields[f.GetIndex()] = new Field(null, f);

            for ( Field f : fields)
                _fields[f.GetFieldInfo().GetIndex()] = f;
        }
        
        /**
         * Returns id of the record in the table. Can be zero for some table types, but always unique within table.
         */
        public long GetRecordId()
        {
            return _recordId;
        }

        /**
         * Returns key of the record.
         */
        public String GetKey()
        {
            return _key;
        }

        /**
         * Array of Field objects.
         */
        public Field[] Fields()
        {
            return _fields;
        }

        /**
         * Returns Field object by index
         */
        public Field GetField(int index)
        {
            return _fields[index];
        }

        /**
         * Returns Field object by name
         */
        public Field GetField(String name)
        {
            if (_nameToIndex.containsKey(name))
                return GetField(_nameToIndex.get(name).intValue());
            else
            	return null;
        }

    }
