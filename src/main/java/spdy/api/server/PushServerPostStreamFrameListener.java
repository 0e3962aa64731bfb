/*
 * Collects a POST request body into a growing byte array. On the final frame it hands the body to
 * the optional processor and answers from a new thread. That thread first pushes the resources the
 * finder finds in the result file, using the original request headers, and then sends the result
 * file as the response body.
 */
package spdy.api.server;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.eclipse.jetty.spdy.api.DataInfo;
import org.eclipse.jetty.spdy.api.Stream;
import org.eclipse.jetty.spdy.api.StreamFrameListener;
import org.eclipse.jetty.util.Fields;

import spdy.api.common.StreamUtils;

public class PushServerPostStreamFrameListener extends StreamFrameListener.Adapter {

    private static final int DEFAULT_BUFFER_SIZE = 65536;    // 64KB

    protected final short spdyVersion;
    protected final Fields headers;
    protected final File resource;
    protected final ServerDataProcessor processor;
    protected final PushResourceFinder finder;

    /**
     * Holds the received body; pos counts the valid bytes, so the array can be larger than the
     * body.
     */
    protected byte[] data;
    protected int pos;

    public PushServerPostStreamFrameListener(final short spdyVersion, final Fields headers, final File resource, final ServerDataProcessor processor, final PushResourceFinder finder) {
        this.spdyVersion = spdyVersion;
        this.headers = headers;
        this.resource = resource;
        this.processor = processor;
        this.finder = finder;

        this.data = new byte[DEFAULT_BUFFER_SIZE];
        this.pos = 0;
    }

    @Override
    public void onData(Stream stream, DataInfo dataInfo) {
        final int dataLength = dataInfo.length();

        // Capacity at least doubles when a frame would overflow: with pos 60000 and a 10000-byte
        // frame, 70000 exceeds 65536, and the array grows to max(70000, 131072) = 131072.
        if (pos + dataLength > data.length) {
            data = Arrays.copyOf(data, Math.max(pos + dataLength, data.length * 2));
        }
        dataInfo.consumeInto(data, pos, dataLength);

        pos += dataLength;

        if (dataInfo.isClose()) {
            File resultResource = resource;

            if (processor != null) {
                // The processor gets the whole array, but only the first pos bytes are body; the
                // file it returns replaces the request's resource.
                resultResource = processor.process(resource, data, pos);
            }

            // Sent from another thread: this one reads the session (see MTPushServerSessionFrameListener).
            final File result = resultResource;
            new Thread(() -> {
                if (finder != null) {
                    final Vector<String> embeddedResourcePaths = finder.find(result);

                    // An empty list means no push frames are sent.
                    if (!embeddedResourcePaths.isEmpty()) {
                        StreamUtils.push(spdyVersion, stream, headers, embeddedResourcePaths);
                    }
                }

                // A null result from the processor means no body is sent.
                if (result != null) {
                    StreamUtils.sendFile(stream, result);
                }
            }).start();
        }
    }

}
