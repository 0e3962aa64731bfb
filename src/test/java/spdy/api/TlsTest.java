/*
 * Runs GET requests over TLS. A keystore is made once per class with the JDK's keytool, and the
 * page is written to the web root. One test uses the base class's server with that key. The other
 * builds a Jetty server whose single TLS connector serves SPDY/3 and SPDY/2, then fetches the page
 * with each version in turn.
 */
package spdy.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.spdy.api.SPDY;
import org.eclipse.jetty.spdy.server.SPDYServerConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.junit.BeforeClass;
import org.junit.Test;

import spdy.api.client.GetStreamFrameListener;
import spdy.api.server.MTSPDYServerConnector;
import spdy.api.server.MTServerSessionFrameListener;

/**
 * SPDY over TLS, negotiated through the NPN stand-in (stubs/npn) on the boot class path.
 */
public class TlsTest extends SpdyTestBase
{
    private static final byte[] PAGE = "<html>over TLS</html>".getBytes(StandardCharsets.UTF_8);
    private static final File KEYSTORE = new File("target/test-keystore.p12");

    @BeforeClass
    public static void makeKeystore() throws Exception
    {
        KEYSTORE.delete();
        // A self-signed RSA key for CN=localhost, valid one day, in a PKCS12 store with password
        // secret; inheritIO shows keytool's output in the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", KEYSTORE.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "spdy",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1").inheritIO().start();
        // A nonzero exit code means no keystore, so the class fails here instead of in each test.
        assertEquals(0, keytool.waitFor());
        webFile("/tls.html", PAGE);
    }

    private static SslContextFactory serverSsl()
    {
        SslContextFactory scf = new SslContextFactory(KEYSTORE.getPath());
        scf.setKeyStoreType("PKCS12");
        scf.setKeyStorePassword("secret");
        return scf;
    }

    private void get(short version) throws InterruptedException
    {
        String path = "/tls.html";
        // SslContextFactory(true) makes the client trust any certificate, which the self-signed
        // key needs.
        connect(version, new SslContextFactory(true)).createStream("GET", path, new GetStreamFrameListener(version, path, processor));
        assertArrayEquals(PAGE, body(path));
        // Clearing received lets the next call for the same path wait for a new body rather than
        // find this one.
        received.clear();
    }

    @Test
    public void getOverTls() throws Exception
    {
        startServer(new MTServerSessionFrameListener(SPDY.V3), serverSsl());
        get(SPDY.V3);
    }

    @Test
    public void oneTlsPortServesSpdy3AndSpdy2() throws Exception
    {
        // The port is set directly because this test starts its own server instead of calling
        // startServer.
        port = freePort();
        final Server server = new Server(new QueuedThreadPool());
        MTSPDYServerConnector connector = new MTSPDYServerConnector(server, serverSsl(),
                new SPDYServerConnectionFactory(SPDY.V3, new MTServerSessionFrameListener(SPDY.V3)),
                new SPDYServerConnectionFactory(SPDY.V2, new MTServerSessionFrameListener(SPDY.V2)));
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.start();
        try
        {
            get(SPDY.V3);
            get(SPDY.V2);
        }
        finally
        {
            // Stopped in finally because the base class's stop only handles a server thread
            // started by startServer.
            server.stop();
        }
    }
}
