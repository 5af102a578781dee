package Six.Sixp.Client;

/**
 * Tells which operating system the program runs on.
 */
class DetectOS
{
	/**
	 * Short name of the running operating system: win, mac, linux, sunos or the JVM's os.name.
	 */
	public static String getOSasShortStr()
	{
		String os = System.getProperty("os.name", "unknown").toLowerCase();
		if (os.startsWith("windows"))
			return "win";
		if (os.startsWith("mac"))
			return "mac";
		if (os.startsWith("linux"))
			return "linux";
		if (os.startsWith("sunos") || os.startsWith("solaris"))
			return "sunos";
		return os.replace(' ', '_');
	}
}
