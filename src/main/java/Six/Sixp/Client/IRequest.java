/*
 * Contract for a request that can run blocking or asynchronously, then be disposed.
 */
package Six.Sixp.Client;

public interface IRequest
{
    int getId();
    FieldInfoSet getFieldSet();
    String getPrl();
    AcceptFormat getFormat();
    void Execute() throws SixpException;
    void ExecuteAsync();
    void Dispose();
}
