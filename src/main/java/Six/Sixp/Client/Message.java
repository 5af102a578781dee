/*
 * Public-field holder pairing a result code and response with its request.
 */
package Six.Sixp.Client;

class Message
{
    public int Result;
    public String Response;
    public Request request;
}
