/*
 * Collects the DATA frames of one pushed stream into a growing byte buffer, capped at the declared
 * content length. When the closing frame arrives, it passes the path and the collected bytes to a
 * ClientDataProcessor. The buffer and position are kept per listener instance, so each pushed
 * stream needs its own listener.
 */
package spdy.api.client;

import java.util.Arrays;

import org.eclipse.jetty.spdy.api.DataInfo;
import org.eclipse.jetty.spdy.api.HeadersInfo;
import org.eclipse.jetty.spdy.api.Stream;
import org.eclipse.jetty.spdy.api.StreamFrameListener;

public class PushStreamFrameListener extends StreamFrameListener.Adapter
{
    private final short spdyVersion;
    private final String path;
    private byte[] data;
    private int pos;
    private final int contentLength;
    private final ClientDataProcessor processor;

    public PushStreamFrameListener(short spdyVersion, String path, int contentLength, ClientDataProcessor processor)
    {
        this.spdyVersion = spdyVersion;
        this.path = path;
        // A negative length is treated as zero, so no bytes are ever stored and the processor
        // receives a size of 0.
        this.contentLength = Math.max(0, contentLength);
        data = new byte[0];
        pos = 0;
        this.processor = processor;
    }

    /**
     * This callback is invoked when DATA frames are received.
     */
    @Override
    public void onData(Stream stream, DataInfo dataInfo)
    {
        // This takes at most the bytes still free below contentLength. For example, with
        // contentLength 10, pos 8 and a 4-byte frame, only 2 bytes are taken.
        int dataLength = Math.max(0, Math.min(dataInfo.length(), contentLength - pos));
        if (pos + dataLength > data.length)
        {
            // The buffer at least doubles, but never past contentLength. For contentLength 10 and
            // 4-byte frames, the length goes 0→4→8→10.
            data = Arrays.copyOf(data, Math.min(contentLength, Math.max(pos + dataLength, data.length * 2)));
        }
        dataInfo.consumeInto(data, pos, dataLength);
        pos += dataLength;

        // The last frame has arrived, so the collected data is handed to the
        // processor.
        if (dataInfo.isClose())
        {
            // The array may be longer than the bytes written, so pos is passed as the valid size.
            processor.process(path, data, pos);
        }
    }

    @Override
    public void onHeaders(Stream stream, HeadersInfo headersInfo)
    {
    }

}
