package spdy.api.client;

import java.util.Arrays;

import org.eclipse.jetty.spdy.api.DataInfo;
import org.eclipse.jetty.spdy.api.HeadersInfo;
import org.eclipse.jetty.spdy.api.PushInfo;
import org.eclipse.jetty.spdy.api.ReplyInfo;
import org.eclipse.jetty.spdy.api.Stream;
import org.eclipse.jetty.spdy.api.StreamFrameListener;
import org.eclipse.jetty.util.Fields;

import spdy.api.common.SpdyHttpHeader;
import spdy.api.common.SpdyHttpHeaderFactory;

/**
 * Listens for the content of the response of the request from the client side.
 * 
 */
public class GetStreamFrameListener extends StreamFrameListener.Adapter
{
    /**
     * The buffer and its counters are reset by each onReply, so one listener is meant for one
     * reply.
     */
    private final short spdyVersion;
    private final String path;
    private byte[] data;
    private int pos;
    private int contentLength;
    private final ClientDataProcessor processor;
    private final String pathHeaderName;

    /**
     * 
     * @param spdyVersion
     *            The version of SPDY. It will be used to determine the format of HTTP headers in SPDY streams.
     * @param path
     *            The path of the resource which is requested. The path should begin with "/". For example, if a
     *            resource located in /a/b.html is requested, the path is /a/b.html.
     * @param processor
     *            The processor of data.
     */
    public GetStreamFrameListener(short spdyVersion, String path, ClientDataProcessor processor)
    {
        this.spdyVersion = spdyVersion;
        this.path = path;
        this.processor = processor;
        // The name of the path header depends on the SPDY version. It is looked up once here
        // because onPush reads it for every push.
        SpdyHttpHeader spdyHttpHeader = SpdyHttpHeaderFactory.getInstance(spdyVersion);
        this.pathHeaderName = spdyHttpHeader.getPath();
    }

    /**
     * This callback is invoked just after the stream is created. The reply headers are introduced here. According to
     * the value of the header "content-length", an array of bytes will be created to store the content of the response.
     * The received data from the server will be put into the array subsequently, and then be passed to the processor.
     */
    @Override
    public void onReply(Stream stream, ReplyInfo replyInfo)
    {
        Fields headers = replyInfo.getHeaders();
        // Without a content-length, the data is collected until the last frame.
        Fields.Field length = headers.get("content-length");
        // A missing content-length gives Integer.MAX_VALUE, so nothing is cut off before the
        // closing frame. A negative value is raised to 0. A non-numeric value makes parseInt throw
        // NumberFormatException.
        contentLength = length == null ? Integer.MAX_VALUE : Math.max(0, Integer.parseInt(length.value()));
        data = new byte[0];
        pos = 0;
    }

    /**
     * This callback is invoked when DATA frames are received.
     */
    @Override
    public void onData(Stream stream, DataInfo dataInfo)
    {
        // Only the bytes still allowed by contentLength are taken, and never a negative count. For
        // example, with contentLength 100, pos 90 and a 30-byte frame, 10 bytes are copied.
        int dataLength = Math.max(0, Math.min(dataInfo.length(), contentLength - pos));
        if (pos + dataLength > data.length)
        {
            // The buffer at least doubles, so repeated small frames do not copy it each time, and
            // it never grows beyond contentLength. For example, a 4096-byte buffer at pos 4000
            // with a 500-byte frame grows to 8192, or to contentLength if that is smaller.
            data = Arrays.copyOf(data, Math.min(contentLength, Math.max(pos + dataLength, data.length * 2)));
        }
        dataInfo.consumeInto(data, pos, dataLength);
        pos += dataLength;

        // The last frame has arrived, so the collected data is handed to the
        // processor.
        if (dataInfo.isClose())
        {
            // The array may be longer than the data, so only the first pos bytes are valid.
            processor.process(path, data, pos);
        }
    }

    @Override
    public void onHeaders(Stream stream, HeadersInfo headersInfo)
    {
    }

    /**
     * This callback is invoked when a server push is received. The headers of the push are introduced. According to
     * value of the header "content-length", a PushStreamFrameListener will be created.
     */
    @Override
    public StreamFrameListener onPush(Stream stream, PushInfo pushInfo)
    {
        Fields headers = pushInfo.getHeaders();
        // The push headers must carry the path header of this SPDY version.
        String path = headers.get(this.pathHeaderName).value();
        Fields.Field length = headers.get("content-length");
        // Without a content-length header, the push listener is given Integer.MAX_VALUE.
        int contentLength = length == null ? Integer.MAX_VALUE : Integer.parseInt(length.value());
        return new PushStreamFrameListener(spdyVersion, path, contentLength, processor);
    }
}
