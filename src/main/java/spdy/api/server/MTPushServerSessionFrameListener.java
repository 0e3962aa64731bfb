/*
 * Serves SPDY requests from web resource files and pushes the resources a finder discovers inside
 * them. onSyn reads the method header and routes GET and POST to their handlers. A GET is answered
 * with reply headers on the session thread; a new thread then pushes any embedded resources and
 * sends the file body. A POST is answered with reply headers, and the handler returns a
 * PushServerPostStreamFrameListener that collects the body and does the processing and pushing
 * when the last frame arrives. A GOAWAY from the peer ends the session through SessionUtils.bye.
 */
package spdy.api.server;

import java.io.File;
import java.util.Vector;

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

public class MTPushServerSessionFrameListener extends ServerSessionFrameListener.Adapter {

    private final Logger LOG = Log.getLogger(MTPushServerSessionFrameListener.class);

    protected final short spdyVersion;
    protected final ServerDataProcessor processor;
    /**
     * May be null, as with the one-argument constructor; then GET and POST responses carry no
     * pushed resources.
     */
    protected final PushResourceFinder finder;

    public MTPushServerSessionFrameListener(final short spdyVersion) {
        this(spdyVersion, null, null);
    }

    public MTPushServerSessionFrameListener(final short spdyVersion, final ServerDataProcessor processor, final PushResourceFinder finder) {
        this.spdyVersion = spdyVersion;
        this.processor = processor;
        this.finder = finder;
    }

    @Override
    public void onConnect(Session session) {
    }

    @Override
    public void onSettings(Session session, SettingsInfo settingsInfo) {
    }

    @Override
    public StreamFrameListener onSyn(Stream stream, final SynInfo synInfo) {
        // get SPDY HTTP HEADER OP
        final SpdyHttpHeader spdyHttpHeader = SpdyHttpHeaderFactory.getInstance(spdyVersion);

        // get method
        final Fields headers = synInfo.getHeaders();
        final String method = headers.get(spdyHttpHeader.getMethod()).value();

        // Only GET and POST are handled; any other method falls through to return null without a
        // reply being sent.
        if (method.equals("GET")) {
            return handleGetRequest(stream, synInfo);
        }

        if (method.equals("POST")) {
            return handlePostRequest(stream, synInfo);
        }

        return null;
    }

    @Override
    public void onRst(Session session, RstInfo rstInfo) {
    }

    @Override
    public void onGoAway(Session session, GoAwayResultInfo goAwayResultInfo) {
        LOG.info("MTPushServerSessionFrameListener.onGoAway(...)");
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

        LOG.info("handleGetRequest - path: " + path + ", stream: " + stream.getId());

        final File resource = Constants.getWebResource(path);
        // GET needs an existing regular file, so a directory or a missing path gets 404 and a
        // closed stream.
        if (resource == null || !resource.isFile()) {
            StreamUtils.sendReply(spdyVersion, stream, "404 Not Found", true);
            return null;
        }
        final int resourceSize = (int)resource.length();

        // The reply leaves the stream open because the body still follows; its size comes from the
        // file length cast to int.
        StreamUtils.sendReply(spdyVersion, stream, "200 OK", resourceSize, false);

        // The embedded paths are found here, on the session thread, before the sending thread
        // starts; with no finder the list stays null and nothing is pushed.
        final Vector<String> embeddedResourcePaths = (finder != null) ? finder.find(resource) : null;

        // Sent from another thread: this one reads the session, so a blocking send here
        // would wait forever for the peer's window update beyond the first 64KB.
        new Thread(() -> {
            if (embeddedResourcePaths != null) {
                // Pushes go out on the same thread before the main body, so the client hears of
                // the embedded resources before the page is complete.
                StreamUtils.push(spdyVersion, stream, headers, embeddedResourcePaths);
            }

            StreamUtils.sendFile(stream, resource);
        }).start();

        // No listener is returned because a GET has no request body to read.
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
        // Unlike GET, POST only rejects a null resource, so the file need not exist yet.
        if (resource == null) {
            StreamUtils.sendReply(spdyVersion, stream, "404 Not Found", true);
            return null;
        }
        final int resourceSize = (int)resource.length();

        StreamUtils.sendReply(spdyVersion, stream, "200 OK", resourceSize, false);

        // The returned listener receives the request body frames and reuses these request headers
        // when it pushes.
        return new PushServerPostStreamFrameListener(spdyVersion, headers, resource, processor, finder);
    }

}
