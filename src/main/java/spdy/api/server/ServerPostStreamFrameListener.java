/*
 * Collects a POST body into a doubling buffer without any pushes. The last frame runs the optional
 * processor and starts a new thread that sends the resulting file.
 */
package spdy.api.server;

import java.io.File;
import java.util.Arrays;

import org.eclipse.jetty.spdy.api.DataInfo;
import org.eclipse.jetty.spdy.api.Stream;
import org.eclipse.jetty.spdy.api.StreamFrameListener;

import spdy.api.common.StreamUtils;

public class ServerPostStreamFrameListener extends StreamFrameListener.Adapter {

    private static final int DEFAULT_BUFFER_SIZE = 65536;    // 64KB

    protected final File resource;
    protected final ServerDataProcessor processor;

    protected byte[] data;
    protected int pos;

    public ServerPostStreamFrameListener(final File resource, final ServerDataProcessor processor) {
        this.resource = resource;
        this.processor = processor;

        this.data = new byte[DEFAULT_BUFFER_SIZE];
        this.pos = 0;
    }

    @Override
    public void onData(Stream stream, DataInfo dataInfo) {
        final int dataLength = dataInfo.length();

        if (pos + dataLength > data.length) {
            // The buffer grows to at least double its size: 60000 bytes held plus a 10000-byte
            // frame becomes a 131072-byte array.
            data = Arrays.copyOf(data, Math.max(pos + dataLength, data.length * 2));
        }
        dataInfo.consumeInto(data, pos, dataLength);

        pos += dataLength;

        if (dataInfo.isClose()) {
            File resultResource = resource;

            if (processor != null) {
                // Without a processor, the request's own resource is sent back unchanged.
                resultResource = processor.process(resource, data, pos);
            }

            // A null result sends nothing further on the stream.
            if (resultResource != null) {
                // Sent from another thread: this one reads the session (see MTServerSessionFrameListener).
                final File result = resultResource;
                new Thread(() -> StreamUtils.sendFile(stream, result)).start();
            }
        }
    }

}
