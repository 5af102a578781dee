package Six.Sixp.Client;

public class FieldFlagsDef
{
    /** Hidden */
    final static public int Hidden = 1;
    /** Key field */
    final static public int Key = 2;
    /** Sorted field */
    final static public int Sort = 4;
    /** Reverse sorted field */
    final static public int SortRev = 8;
    /** Writable field */
    final static public int Updateable = 16;
    /** No nulls allowed */
    final static public int NoNull = 32;
    final static public int NoBland = 64;
    final static public int UpdateOnly = 128; 
}
