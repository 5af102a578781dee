/*
 * Holds the package-wide constant LINE_LEVEL_BUF_SIZE, fixed at 1000.
 */
package Six.Sixp.Client;

    class Definitions
    {
        public static final int LINE_LEVEL_BUF_SIZE = 1000;
    }
