/*
 * Stand-in for the npn-boot extension's org.eclipse.jetty.npn.NextProtoNego, whose real provider replaces the JDK's
 * own TLS classes and loads only on old JDK 7 and 8 builds. It carries the same protocol negotiation over the JDK's
 * own ALPN, with only what Jetty 9.0.7 calls. Jetty needs it from the boot class loader: compile it on its own and
 * start the JVM with -Xbootclasspath/a:<that folder> (the pom does so for the tests).
 */
package org.eclipse.jetty.npn;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

public class NextProtoNego
{
    public interface Provider
    {
    }

    public interface ClientProvider extends Provider
    {
        public boolean supports();

        public void unsupported();

        public String selectProtocol(List<String> protocols);
    }

    public interface ServerProvider extends Provider
    {
        public void unsupported();

        public List<String> protocols();

        public void protocolSelected(String protocol);
    }

    public static void put(SSLEngine engine, Provider provider)
    {
        if (provider instanceof ServerProvider)
        {
            // The server picks the first of its protocols that the client offers.
            final ServerProvider server = (ServerProvider)provider;
            engine.setHandshakeApplicationProtocolSelector((sslEngine, offered) ->
            {
                for (String protocol : server.protocols())
                {
                    if (offered.contains(protocol))
                    {
                        server.protocolSelected(protocol);
                        return protocol;
                    }
                }
                server.unsupported();
                return "";
            });
        }
        else
        {
            // ALPN runs the other way round from NPN: the client offers the SPDY protocol that it would select.
            String protocol = ((ClientProvider)provider).selectProtocol(Arrays.asList("spdy/3", "spdy/2"));
            SSLParameters parameters = engine.getSSLParameters();
            parameters.setApplicationProtocols(protocol == null ? new String[0] : new String[]{protocol});
            engine.setSSLParameters(parameters);
        }
    }

    public static Provider remove(SSLEngine engine)
    {
        return null;
    }
}
