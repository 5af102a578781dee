package Six.Sixp.Client;

// These are the basic data types which are used
// to map the field types used in sixp records.
public enum FieldType
{
    Bool(0),
    Int32(4),
    Int64(5),
    Double(6),
    String(7),
    Timestamp(8),
    Link(10),
    Time(11),
    Date(12);

    private int _type;

    private FieldType(int type)
    {
        _type = type;
    }

    public int getType()
    {
        return _type;
    }
}
