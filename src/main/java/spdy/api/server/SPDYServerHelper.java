/*
 * Builds and runs a Jetty server that speaks SPDY on one host and port. createServer must run
 * before start: it makes the Server on the given thread pool, wraps the frame listener in a SPDY
 * connection factory, and attaches one connector, which also gets the SSL context factory when one
 * is given. start then blocks the calling thread until the server stops, and stops the server
 * itself if that thread is interrupted.
 */
package spdy.api.server;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.spdy.api.SPDYException;
import org.eclipse.jetty.spdy.api.server.ServerSessionFrameListener;
import org.eclipse.jetty.spdy.server.SPDYServerConnectionFactory;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class SPDYServerHelper {

    private final Logger LOG = Log.getLogger(SPDYServerHelper.class);

    private final short spdyVersion;

    private final String host;
    private final int port;

    private long idleTimeout;

    private Server server;

    public SPDYServerHelper(final short spdyVersion, final String host, final int port) {
        this.spdyVersion = spdyVersion;
        this.host = host;
        this.port = port;

        // -1 stands until createServer runs and overwrites it with the timeout that was passed in.
        idleTimeout = -1;
    }

    public void createServer(final QueuedThreadPool threadpool, final ServerSessionFrameListener ssfl, final long idleTimeout) {
        createServer(threadpool, null, ssfl, idleTimeout);
    }

    public void createServer(final QueuedThreadPool threadpool, final SslContextFactory scf, final ServerSessionFrameListener ssfl, final long idleTimeout) {
        server = new Server(threadpool);

        final SPDYServerConnectionFactory spdySCF = new SPDYServerConnectionFactory(spdyVersion, ssfl);

        // A null factory builds the connector from the SPDY factory alone; otherwise the
        // SslContextFactory is passed to the connector too.
        final ServerConnector connector = (scf == null) ? new MTSPDYServerConnector(server, spdySCF) : new MTSPDYServerConnector(server, scf, spdySCF);
        connector.setHost(host);
        connector.setPort(port);
        connector.setIdleTimeout(idleTimeout);

        server.addConnector(connector);

        this.idleTimeout = idleTimeout;
    }

    public final void start() {
        try {
            server.start();
        }
        catch (Exception e) {
            throw new SPDYException("Start server failed - ", e);
        }

        try {
            // join blocks until the server's threads finish, so start does not return while the
            // server is serving.
            server.join();
        }
        catch (InterruptedException ie) { 
            LOG.warn("Server is interrupted!");

            try {
                server.stop();
            }
            catch (Exception e) {
                throw new SPDYException("Stop server failed - ", e);
            }
        }
    }

    public final long getIdleTimeout() {
        return idleTimeout;
    }

    /**
     * Only the stored value changes; the connector keeps the timeout it was given in createServer.
     */
    public final void setIdleTimeout(final long idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

}
