package Six.Sixp.Client;

import java.util.Vector;

/**
 * Interface for handling events for a requester.
 */
public interface IRequestEventListener
{
    /**
     * Initializes the table.
     * @param request The requester.
     * @param rowCount The number of rows.
     */
    void OnInitTable(IRequest request, int rowCount);
    /**
     * Table filled.
     * @param request The requester.
     */
    void OnTableFilled(IRequest request);
    /**
     * Records has been updated.
     * @param request The requester.
     * @param recordUpdates List of updates.
     */
    void OnRecordUpdate(IRequest request, Vector<Update> recordUpdates);
    /**
     * Clear table.
     * @param request The requester.
     */
    void OnClearTable(IRequest request);
    /**
     * Error has occured.
     * @param request The requester.
     * @param error The error.
     * @param errorMessage The error message.
     */
    void OnError(IRequest request, Error error, String errorMessage);
    /**
     * Received a fieldset.
     * @param request The requester.
     * @param fieldSet The field set.
     */
    void OnFieldSetReceived(IRequest request, FieldInfoSet fieldSet);
    /**
     * Received a text from the source.
     * @param request The requester.
     * @param text The text sent by the server.
     */
    void OnText(IRequest request, String text);
    /**
     * Object has been destroyed.
     * @param request The object has been destroyed.
     */
    void OnDestroyed(IRequest request);
}
