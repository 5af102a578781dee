package Six.Sixp.Client;

public enum ProxyType
{
    /// <summary>
    /// SOCKS v4 proxy
    /// </summary>
    SOCKS4,
    /// <summary>
    /// SOCKS v4A proxy
    /// </summary>
    SOCKS4A,
    /// <summary>
    /// SOCKS v5 proxy
    /// </summary>
    SOCKS5,
    /// <summary>
    /// HTTP 1.1 proxy server
    /// </summary>
    HTTP
}
