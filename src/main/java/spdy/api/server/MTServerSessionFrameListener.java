/*
 * Routes SPDY requests to handlers for GET, POST, PUT and DELETE on web resource files, after
 * first calling the doFilter hook. GET sends a reply and then streams the file from a new thread.
 * POST sends a reply and returns a ServerPostStreamFrameListener that passes the collected body to
 * the optional processor. PUT sends a reply and returns a ServerPutStreamFrameListener that writes
 * the body into the file, and DELETE removes the file. A path that maps to no resource gets a 404
 * that closes the stream, and a GOAWAY ends the session.
 */
package spdy.api.server;

import java.io.File;

import org.eclipse.jetty.spdy.api.GoAwayResultInfo;
import org.eclipse.jetty.spdy.api.RstInfo;
import org.eclipse.jetty.spdy.api.Session;
import org.eclipse.jetty.spdy.api.SettingsInfo;
import org.eclipse.jetty.spdy.api.Stream;
import org.eclipse.jetty.spdy.api.StreamFrameListener;
import org.eclipse.jetty.spdy.api.SynInfo;
import org.eclipse.jetty.spdy.api.server.ServerSessionFrameListener;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import spdy.api.common.Constants;
import spdy.api.common.SessionUtils;
import spdy.api.common.SpdyHttpHeader;
import spdy.api.common.SpdyHttpHeaderFactory;
import spdy.api.common.StreamUtils;

public class MTServerSessionFrameListener extends ServerSessionFrameListener.Adapter {

    private final Logger LOG = Log.getLogger(MTServerSessionFrameListener.class);

    protected final short spdyVersion;
    /**
     * Optional; when it is null, as with the one-argument constructor, a POST sends back the
     * target file unchanged.
     */
    protected final ServerDataProcessor processor;

    public MTServerSessionFrameListener(final short spdyVersion) {
        this(spdyVersion, null);
    }

    public MTServerSessionFrameListener(final short spdyVersion, final ServerDataProcessor processor) {
        this.spdyVersion = spdyVersion;
        this.processor = processor;
    }

    @Override
    public void onConnect(Session session) {
    }

    @Override
    public void onSettings(Session session, SettingsInfo settingsInfo) {
    }

    /*
     * Hook called by onSyn before the request is dispatched; subclasses may override it to filter requests.
     */
    protected void doFilter(final Stream stream, final SynInfo synInfo) {
    }

    @Override
    public StreamFrameListener onSyn(Stream stream, final SynInfo synInfo) {
        // The hook runs before the method header is read, so it sees every request, including ones
        // no handler serves.
        doFilter(stream, synInfo);

        // get SPDY HTTP HEADER OP
        final SpdyHttpHeader spdyHttpHeader = SpdyHttpHeaderFactory.getInstance(spdyVersion);

        // get method
        final Fields headers = synInfo.getHeaders();
        final String method = headers.get(spdyHttpHeader.getMethod()).value();

        // Methods other than these four return null with no reply sent.
        if (method.equals("GET")) {
            return handleGetRequest(stream, synInfo);
        }

        if (method.equals("POST")) {
            return handlePostRequest(stream, synInfo);
        }

        if (method.equals("PUT")) {
            return handlePutRequest(stream, synInfo);
        }

        if (method.equals("DELETE")) {
            return handleDeleteRequest(stream, synInfo);
        }

        return null;
    }

    @Override
    public void onRst(Session session, RstInfo rstInfo) {
    }

    @Override
    public void onGoAway(Session session, GoAwayResultInfo goAwayResultInfo) {
        LOG.info("MTServerSessionFrameListener.onGoAway(...)");
        SessionUtils.bye(session);
    }

    @Override
    public void onException(Throwable x) {
    }

    protected StreamFrameListener handleGetRequest(final Stream stream, final SynInfo synInfo) {
        // get SPDY HTTP HEADER OP
        final SpdyHttpHeader spdyHttpHeader = SpdyHttpHeaderFactory.getInstance(spdyVersion);

        // get path
        final Fields headers = synInfo.getHeaders();
        final String path = headers.get(spdyHttpHeader.getPath()).value();

        LOG.info("handleGetRequest - path: " + path);

        final File resource = Constants.getWebResource(path);
        // Only an existing regular file is served; a directory or a missing file gets 404.
        if (resource == null || !resource.isFile()) {
            StreamUtils.sendReply(spdyVersion, stream, "404 Not Found", true);
            return null;
        }
        // The file length is cast to int for the reply, and the thread started below sends the
        // file itself.
        final int resourceSize = (int)resource.length();

        StreamUtils.sendReply(spdyVersion, stream, "200 OK", resourceSize, false);
        // Sent from another thread: this one reads the session, so a blocking send here
        // would wait forever for the peer's window update beyond the first 64KB.
        new Thread(() -> StreamUtils.sendFile(stream, resource)).start();

        return null;
    }

    protected StreamFrameListener handlePostRequest(final Stream stream, final SynInfo synInfo) {
        // get SPDY HTTP HEADER OP
        final SpdyHttpHeader spdyHttpHeader = SpdyHttpHeaderFactory.getInstance(spdyVersion);

        // get path
        final Fields headers = synInfo.getHeaders();
        final String path = headers.get(spdyHttpHeader.getPath()).value();

        LOG.info("handlePostRequest - path: " + path);

        final File resource = Constants.getWebResource(path);
        // POST, PUT and DELETE only reject a null resource, so the file need not exist.
        if (resource == null) {
            StreamUtils.sendReply(spdyVersion, stream, "404 Not Found", true);
            return null;
        }
        final int resourceSize = (int)resource.length();

        StreamUtils.sendReply(spdyVersion, stream, "200 OK", resourceSize, false);

        // No body is written here; the listener sends the result file once the last data frame
        // arrives.
        return new ServerPostStreamFrameListener(resource, processor);
    }

    protected StreamFrameListener handlePutRequest(final Stream stream, final SynInfo synInfo) {
        // get SPDY HTTP HEADER OP
        final SpdyHttpHeader spdyHttpHeader = SpdyHttpHeaderFactory.getInstance(spdyVersion);

        // get path
        final Fields headers = synInfo.getHeaders();
        final String path = headers.get(spdyHttpHeader.getPath()).value();

        LOG.info("handlePutRequest - path: " + path);

        final File resource = Constants.getWebResource(path);
        if (resource == null) {
            StreamUtils.sendReply(spdyVersion, stream, "404 Not Found", true);
            return null;
        }

        // The reply is sent with close set because a PUT answer has no body; the returned listener
        // then writes the uploaded frames into the file.
        StreamUtils.sendReply(spdyVersion, stream, "200 OK", true);

        return new ServerPutStreamFrameListener(resource);
    }

    protected StreamFrameListener handleDeleteRequest(final Stream stream, final SynInfo synInfo) {
        // get SPDY HTTP HEADER OP
        final SpdyHttpHeader spdyHttpHeader = SpdyHttpHeaderFactory.getInstance(spdyVersion);

        // get path
        final Fields headers = synInfo.getHeaders();
        final String path = headers.get(spdyHttpHeader.getPath()).value();

        LOG.info("handleDeleteRequest - path: " + path);

        final File resource = Constants.getWebResource(path);
        if (resource == null) {
            StreamUtils.sendReply(spdyVersion, stream, "404 Not Found", true);
            return null;
        }

        // The file is removed only if it is present, and 200 OK follows in both cases, so deleting
        // a missing file still succeeds for the client.
        if (resource.exists()) {
            resource.delete();
        }

        StreamUtils.sendReply(spdyVersion, stream, "200 OK", true);

        return null;
    }

}
