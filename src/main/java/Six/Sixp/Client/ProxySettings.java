/*
 * Holds one proxy's type, address, port and credentials, unvalidated, defaulting to null and port
 * 0. In ProxyConnect, a null or empty username means SOCKS sends none, while HTTP adds Basic
 * headers when either credential is non-null.
 */
package Six.Sixp.Client;

public class ProxySettings {
    private ProxyType _proxyType;
    private String _address;
    private int _port;
    private String _username;
    private String _password;


    public void SetType( ProxyType proxyType ) {
        _proxyType = proxyType;
    }

    public ProxyType GetType() {
        return _proxyType;
    }

    public void SetAddress( String address ) {
        _address = address;
    }

    public String GetAddress() {
        return _address;
    }

    public void SetPort( int port ) {
        _port = port;
    }

    public int GetPort() {
        return _port;
    }

    public void SetUsername( String username ) {
        _username = username;
    }

    public String GetUsername() {
        return _username;
    }

    public void SetPassword( String password ) {
        _password = password;
    }

    public String GetPassword() {
        return _password;
    }
}
