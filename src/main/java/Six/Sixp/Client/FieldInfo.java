package Six.Sixp.Client;

/**
 * The fields description.
 *
 */
public class FieldInfo
{
    /**
     * Field type internal identifier used when mapping a row to a table. 
     */
    enum InternalFieldType 
    {
        Bool(0),
        UInt16(2),
        UInt32(3),
        Double(6),
        String(7),
        Timestamp(8),
        DictionaryStringList(9),
        Link(10),
        Time(11),
        Date(12),
        DictionaryString(13),
        Blob(14),
        LongIndicator(15); 

        private int _internalType;
        static final InternalFieldType[] _values = InternalFieldType.values();

        private InternalFieldType(int internalType)
        {
            _internalType = internalType;
        }

        public int getInternalType() 
        {
            return _internalType;
        }

        public static InternalFieldType fromInt(int internalType) throws SixpExceptionInvalidParameter 
        {
            for (InternalFieldType value : InternalFieldType._values)
            {
                if (value.getInternalType() == internalType) return value;
            }
            throw new SixpExceptionInvalidParameter("getInternalType have no ordinal of " + internalType);
        }
    }

    private int _index;
    private String _name;
    private int _fieldFlags;
    private int _keyNum;
    private int _sortNum;
    private InternalFieldType _internalFieldType;
    private FieldType _fieldType;
    private int _length;

    /**
     * Sets the field index.
     * @param index The index of the field.
     */
    void SetIndex(int index)
    {
        _index = index;
    }

    /**
     * Gets the field index.
     * @return The field index.
     */
    public int GetIndex()
    {
        return _index;
    }

    /**
     * Sets the field name.
     * @param name The field name.
     */
    void SetName(String name)
    {
        _name = name;
    }

    /**
     * Gets the field's name.
     * @return The field's name.
     */
    public String GetName()
    {
        return _name;
    }

    /**
     * Sets the field flags.
     * @param fieldFlags The field flags.
     */
    void SetFieldFlags(int fieldFlags)
    {
        _fieldFlags = fieldFlags;
    }

    /**
     * Gets the field's flags.
     * @return The field's flags.
     */
    public int GetFieldFlags()
    {
        return _fieldFlags;
    }

    /**
     * Sets the key number. Only for fields that are keys.
     * @param keyNum The key number.
     */
    void SetKeyNum(int keyNum)
    {
        _keyNum = keyNum;
    }

    /**
     * Gets the key number.
     * @return The key number.
     */
    public int GetKeyNum() 
    {
        return _keyNum;
    }

    /**
     * Sets the sort number. Only for fields that are sorted.
     * @param sortNum The sort numbers.
     */
    void SetSortNum(int sortNum)
    {
        _sortNum = sortNum;
    }

    /**
     * Gets the sort number.
     * @return The sort number.
     */
    public int GetSortNum()
    {
        return _sortNum;
    }

    /**
     * Sets the internal data type.
     * @param internalFieldType The internal data type.
     */
    void SetInternalType(InternalFieldType internalFieldType)
    {
        _internalFieldType = internalFieldType;
    }

    /**
     * Gets the internal data type.
     * @return The internal data type.
     */
    InternalFieldType GetInternalType()
    {
        return _internalFieldType;
    }

    /**
     * Sets the data type.
     * @param fieldType The field data type.
     */
    void SetFieldType(FieldType fieldType)
    {
        _fieldType = fieldType;
    }
    
    /**
     * Gets the data type.
     * @return The data type.
     */
    public FieldType GetFieldType()
    {
        return _fieldType;
    }

    /**
     * Sets the field length.
     * @param length The field length.
     */
    void SetLength(int length)
    {
        _length = length;
    }

    /**
     * Gets the field length.
     * @return The field length.
     */
    public int GetLength()
    {
        return _length;
    }

    /**
     * Compare two FieldInfo objects. Returns true if the fields are equals.
     * Test is made for the comparison of FieldInfo objects and their descriptions.
     * @param o The object to compare.
     * @return True if both objects are equals, else false.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof FieldInfo)) return false;
        FieldInfo f = (FieldInfo)o;
        if (_index != f._index) return false;
        if (_name == null ? f._name != null : !_name.equals(f._name)) return false;
        if (_fieldFlags != f._fieldFlags) return false;
        if (_keyNum != f._keyNum) return false;
        if (_sortNum != f._sortNum) return false;
        if (_internalFieldType != f._internalFieldType) return false;
        if (_length != f._length) return false;
        return true;
    }

}
