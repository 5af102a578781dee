package Six.Sixp.Client;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding, used for HTTP Basic proxy authentication.
 */
class Base64
{
	public static String encode(String s)
	{
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
