package Six.Sixp.Client;

import java.util.Vector;

/**
 * Interface for representing a recordset obtained from the server.
 *
 */
public interface IRecordSet
{
    /**
     * Gets the field information set.
     * @return The field information set.
     */
    FieldInfoSet GetFieldInfoSet();
    /**
     * Gets a list of all rows.
     * @return The rows.
     */
    Vector<IDataRow> Rows();
    
}
