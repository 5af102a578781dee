package Six.Sixp.Client;

public interface IDataRow
{
    /**
     * Gets the record ID.
     * @return The record ID.
     */
    long GetRecordId();
    
    /**
     * Gets the key.
     * @return The key.
     */
    String GetKey();
    
    /**
     * Returns the array of fields.
     * @return The array of fields.
     */
    Field[] Fields();
    
    /**
     * Gets a field by its index.
     * @param index The index of the field.
     * @return The field.
     */
    Field GetField(int index);
    
    /**
     * Gets a field by its name.
     * @param name The name of the field.
     * @return The field.
     */
    Field GetField(String name);
}
