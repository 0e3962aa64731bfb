/*
 * Turns a received POST body, the first dataSize bytes of data, into the file sent back.
 */
package spdy.api.server;

import java.io.File;

public abstract class ServerDataProcessor {

    protected abstract File process(final File resource, final byte[] data, final int dataSize);

}
