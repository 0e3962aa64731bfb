/*
 * Builds a Jetty ServerConnector for SPDY. It either accepts plain connections with only the given
 * SPDY factory, or accepts TLS connections that use NPN to choose a SPDY version and can fall back
 * to HTTP/1.1.
 */
package spdy.api.server;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.spdy.api.SPDY;
import org.eclipse.jetty.spdy.server.NPNServerConnectionFactory;
import org.eclipse.jetty.spdy.server.SPDYServerConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class MTSPDYServerConnector extends ServerConnector {

    /**
     * A null SslContextFactory means no TLS, and the SPDY factory is the only one, so clients must
     * speak SPDY from the first byte.
     */
    public MTSPDYServerConnector(final Server server, final SPDYServerConnectionFactory spdySCF) {
        super(server, null, new ConnectionFactory[]{spdySCF});
    }

    /**
     * The NPN protocol name comes from the factory version: V3 advertises spdy/3, and any other
     * version advertises spdy/2.
     */
    public MTSPDYServerConnector(final Server server, final SslContextFactory sslContextFactory, final SPDYServerConnectionFactory spdySCF) {
        super(server, sslContextFactory,
                new NPNServerConnectionFactory(spdySCF.getVersion() == SPDY.V3 ? "spdy/3" : "spdy/2", "http/1.1"),
                spdySCF, new HttpConnectionFactory());
    }

    /**
     * Advertises spdy/3 first, then spdy/2, then http/1.1, and lists the factories in the same
     * order.
     */
    public MTSPDYServerConnector(final Server server, final SslContextFactory sslContextFactory, final SPDYServerConnectionFactory spdy3SCF, final SPDYServerConnectionFactory spdy2SCF) {
        super(server, sslContextFactory,
                new NPNServerConnectionFactory("spdy/3", "spdy/2", "http/1.1"),
                spdy3SCF, spdy2SCF, new HttpConnectionFactory());
    }
}
