/*
 * One-shot queries for a prl, bounded by a timeout. Query returns a record set of rows with their
 * field info. QueryText returns the response as text in the chosen accept format.
 */
package Six.Sixp.Client;

// -------------------------------------------------------------------------------------------------
// Interface ISnapshotRequester
// -------------------------------------------------------------------------------------------------
public interface ISnapshotRequester
{
    IRecordSet Query(String prl, int timeout) throws SixpExceptionInvalidParameter, SixpExceptionNotLoggedIn, SixpException;
    String QueryText(String prl, int timeout, AcceptFormat format) throws SixpExceptionInvalidParameter, SixpExceptionNotLoggedIn, SixpException;
}
