package spdy.api.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.spdy.api.BytesDataInfo;
import org.eclipse.jetty.spdy.api.DataInfo;
import org.eclipse.jetty.spdy.api.PushInfo;
import org.eclipse.jetty.spdy.api.ReplyInfo;
import org.eclipse.jetty.spdy.api.RequestHeadersBlock;
import org.eclipse.jetty.spdy.api.ResponseHeadersBlock;
import org.eclipse.jetty.spdy.api.Stream;
import org.eclipse.jetty.spdy.api.StreamStatus;
import org.eclipse.jetty.spdy.api.StringDataInfo;
import org.eclipse.jetty.util.Fields;

public class StreamUtils
{
    private static final int DEFAULT_BUFFER_SIZE = 65536;    // 64KB

    /**
     * @param stream
     *            The stream for sending headers to peer.
     * @param status
     *            The status of this response.
     * @param close
     *            Whether this side wishes to close the stream.
     */
    public static final void sendReply(short spdyVersion, Stream stream, String status, boolean close)
    {
        // A failed reply resets the stream with INTERNAL_ERROR and throws nothing to the caller.
        // The same holds for every send method here.
        Fields replyHeaders = new ResponseHeadersBlock(spdyVersion, status);
        try
        {
            stream.reply(new ReplyInfo(replyHeaders, close));
        }
        catch (Exception e)
        {
            SessionUtils.reset(stream, StreamStatus.INTERNAL_ERROR);
        }
    }

    /**
     * 
     * @param stream
     *            The stream for sending headers to peer.
     * @param status
     *            The status of this response.
     * @param contentLength
     *            The content length of this response.
     * @param close
     *            Whether this side wishes to close the stream.
     */
    public static final void sendReply(short spdyVersion, Stream stream, String status, int contentLength, boolean close)
    {
        Fields replyHeaders = new ResponseHeadersBlock(spdyVersion, status);
        // Receivers size their buffers from this header, so it must match the number of bytes sent
        // afterwards.
        replyHeaders.add("content-length", Integer.toString(contentLength));
        try
        {
            stream.reply(new ReplyInfo(replyHeaders, close));
        }
        catch (Exception e)
        {
            SessionUtils.reset(stream, StreamStatus.INTERNAL_ERROR);
        }
    }

    /**
     * 
     * @param stream
     *            The stream for sending headers to peer.
     * @param status
     *            The status of this response.
     * @param otherHeaders
     *            This field stores all the reply headers needed in this response.
     * @param close
     *            Whether this side wishes to close the stream.
     */
    public static final void sendReply(short spdyVersion, Stream stream, String status,
            Map<String, String> otherHeaders, boolean close)
    {
        Fields replyHeaders = new ResponseHeadersBlock(spdyVersion, status);
        Set<Map.Entry<String, String>> entries = otherHeaders.entrySet();
        for (Map.Entry<String, String> entry : entries)
        {
            // Entries are added after the status headers; existing headers are not replaced.
            replyHeaders.add(entry.getKey(), entry.getValue());
        }
        try
        {
            stream.reply(new ReplyInfo(replyHeaders, close));
        }
        catch (Exception e)
        {
            SessionUtils.reset(stream, StreamStatus.INTERNAL_ERROR);
        }
    }

    /**
     * @param stream
     *            The stream for sending data to peer.
     * @param data
     *            The String data will be sent.
     * @param isClose
     *            Whether this side wishes to close the stream.
     */
    public static final void sendData(Stream stream, String data, boolean isClose)
    {
        DataInfo dataInfo = new StringDataInfo(data, isClose);
        try
        {
            stream.data(dataInfo);
        }
        catch (Exception e)
        {
            SessionUtils.reset(stream, StreamStatus.INTERNAL_ERROR);
        }
    }

    /**
     * @param stream
     *            The stream for sending data to peer.
     * @param data
     *            The byte array.
     * @param length
     *            The number of bytes to be sent.
     * @param isClose
     *            Whether this side wishes to close the stream.
     */
    public static final void sendData(Stream stream, byte[] data, int length, boolean isClose)
    {
        // Sends bytes 0 to length - 1 of data.
        DataInfo dataInfo = new BytesDataInfo(0, TimeUnit.SECONDS, data, 0, length, isClose);
        try
        {
            stream.data(dataInfo);
        }
        catch (Exception e)
        {
            SessionUtils.reset(stream, StreamStatus.INTERNAL_ERROR);
        }
    }

    /**
     * @param stream
     *            The stream for sending file to peer.
     * @param file
     *            The file will be sent.
     */
    public static final void sendFile(Stream stream, File file)
    {
        FileInputStream fis = null;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int bytesRead = 0;
        try
        {
            fis = new FileInputStream(file);
            // The loop goes on only while a read fills the whole buffer, and any shorter read is
            // sent as the last frame. For example, a 150000-byte file goes out as 65536, 65536,
            // then 18928 bytes with close.
            for (bytesRead = fis.read(buffer); bytesRead == DEFAULT_BUFFER_SIZE; bytesRead = fis.read(buffer))
            {
                sendData(stream, buffer, bytesRead, false);
            }
            // read() returns -1 at end of file; the closing frame is then empty.
            sendData(stream, buffer, Math.max(bytesRead, 0), true);
            fis.close();
        }
        catch (IOException ioe)
        {
            // A missing or unreadable file also lands here and resets the stream.
            SessionUtils.reset(stream, StreamStatus.INTERNAL_ERROR);
        }
    }

    /**
     * Push all the resources which are specified by resourcePaths, to the peer.
     * 
     * @param stream
     *            The stream to which the resources will be pushed.
     * @param headers
     *            The request sent by peer.
     * @param resourcePaths
     *            The paths of resources which are relative to WEB_ROOT_DIR.
     */
    public static final void push(short spdyVersion, Stream stream, Fields headers, Vector<String> resourcePaths)
    {
        // A start of 0 pushes every resource.
        push(spdyVersion, stream, headers, resourcePaths, 0);
    }
    
    
    /**
     * Push all the resources which are specified by resourcePaths, to the peer.
     * If a push is unsuccessful, the resource will not be pushed again.
     * 
     * @param stream
     *            The stream to which the resources will be pushed.
     * @param headers
     *            The request sent by peer.
     * @param resourcePaths
     *            The paths of resources which are relative to WEB_ROOT_DIR.
     * @param start
     *            The index specifies which resources should be pushed.
     *            If the resources are p1, p2, p3 and p4, and start is 2,
     *            then only p3 and p4 will be pushed.
     */
    public static final void push(short spdyVersion, Stream stream, Fields headers, Vector<String> resourcePaths, int start)
    {
        SpdyHttpHeader spdyHttpHeader = SpdyHttpHeaderFactory.getInstance(spdyVersion);
        
        int resourcePathNum = resourcePaths.size();
        for (int i = start; i < resourcePathNum; i++)
        {
            String resourcePath = resourcePaths.get(i);

            File resource = new File(Constants.WEB_ROOT_DIR, resourcePath);
            // length() is 0 for a missing file, so the push then announces content-length 0.
            int resourceSize = (int) resource.length();

            // counting on the request to get the scheme, host and port
            String scheme = headers.get(spdyHttpHeader.getScheme()).value();
            String host = headers.get(spdyHttpHeader.getHost()).value();
            // For example, "localhost:8443" gives hostname "localhost" and port 8443. "localhost"
            // alone with scheme https gives port 443.
            int colon = host.indexOf(":");
            // without a port, the host stands for the scheme's default port
            String hostname = colon == -1 ? host : host.substring(0, colon);
            int port = colon == -1 ? (scheme.equals("https") ? 443 : 80) : Integer.parseInt(host.substring(colon + 1));
            Fields pushHeaders = new RequestHeadersBlock(spdyVersion, scheme, hostname, port);
            pushHeaders.add(spdyHttpHeader.getPath(), resourcePath);
            // The client's push listener sizes its buffer from this value.
            pushHeaders.add("content-length", Integer.toString(resourceSize));

            Stream pushStream = null;
            try
            {
                // The push stream is left open so that sendFile's frames, ending with the closing
                // one, can follow on it.
                pushStream = stream.push(new PushInfo(pushHeaders, false));
            }
            catch (Exception e)
            {
                // If pushing this resource fails, it will not be pushed again; the request's stream goes on.
            }
            if (pushStream != null)
            {
                // Each resource is sent in full before the next push is started.
                pushResource(pushStream, resourcePath);
            }
            // A null pushStream means the push failed; the resource is skipped.
        }
    }

    private static final void pushResource(Stream pushStream, String resourcePath)
    {
        // The path is joined by concatenation, so resourcePath must start with "/".
        File resource = new File(Constants.WEB_ROOT_DIR + resourcePath);
        sendFile(pushStream, resource);
    }
}
