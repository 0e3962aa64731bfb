package spdy.api;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.spdy.api.SPDY;
import org.eclipse.jetty.spdy.api.server.ServerSessionFrameListener;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.junit.After;

import spdy.api.client.ClientDataProcessor;
import spdy.api.client.SPDYClientHelper;
import spdy.api.common.Constants;
import spdy.api.server.SPDYServerHelper;

/**
 * Starts the library's server and client as a caller would: the server on 127.0.0.1 and a free port, start() in a
 * thread that is interrupted at the end; the client through SPDYClientHelper.
 */
public abstract class SpdyTestBase
{
    /**
     * Milliseconds; the server's idle timeout, the connect timeout and the limit of every wait in
     * the tests.
     */
    protected static final long WAIT_MS = 10000;

    /**
     * Set by startServer, or directly by a test that starts its own server, and read by connect,
     * so the server must be started before connecting.
     */
    protected int port;
    private Thread serverThread;
    private final List<SPDYClientHelper> clients = new ArrayList<SPDYClientHelper>();

    /** The bodies that the client's processor received, by path. */
    protected final Map<String, byte[]> received = new ConcurrentHashMap<String, byte[]>();

    protected final ClientDataProcessor processor = new ClientDataProcessor()
    {
        @Override
        public void process(String path, byte[] data, int dataSize)
        {
            // A second body for the same path replaces the first.
            received.put(path, Arrays.copyOf(data, dataSize));
        }
    };

    protected static File webFile(String path, byte[] content) throws IOException
    {
        File file = new File(Constants.WEB_ROOT_DIR + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    protected static int freePort() throws IOException
    {
        // Port 0 lets the system choose a free port, which is read and then released when the
        // socket closes so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            return socket.getLocalPort();
        }
    }

    protected void startServer(ServerSessionFrameListener listener, SslContextFactory scf) throws Exception
    {
        port = freePort();
        final SPDYServerHelper server = new SPDYServerHelper(SPDY.V3, "127.0.0.1", port);
        server.createServer(new QueuedThreadPool(), scf, listener, WAIT_MS);
        serverThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                server.start();
            }
        });
        serverThread.start();
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (true)
        {
            // A probe that connects shows the server is listening; each failure waits 50 ms, and
            // the last failure is rethrown once WAIT_MS has passed.
            try (Socket probe = new Socket("127.0.0.1", port))
            {
                return;
            }
            catch (IOException e)
            {
                if (System.currentTimeMillis() > deadline)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    protected SPDYClientHelper connect(short version, SslContextFactory scf)
    {
        SPDYClientHelper client = new SPDYClientHelper(version);
        // Recorded before connecting so that stop disconnects it even if connecting or the test
        // fails afterwards.
        clients.add(client);
        if (scf == null)
            client.createSPDYClient();
        else
            client.createSPDYClient(scf);
        client.connect("127.0.0.1", port, WAIT_MS);
        return client;
    }

    /** Waits for the body that the client receives for the path. */
    protected byte[] body(String path) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (!received.containsKey(path) && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        // Returns null if nothing arrived within WAIT_MS, which makes the caller's array assertion
        // fail.
        return received.get(path);
    }

    @After
    public void stop() throws Exception
    {
        for (SPDYClientHelper client : clients)
            client.disconnect();
        if (serverThread != null)
        {
            serverThread.interrupt();
            serverThread.join(WAIT_MS);
            // The join waits up to WAIT_MS, and the assertion fails if the thread is still running
            // by then.
            assertFalse("the interrupted server stops", serverThread.isAlive());
        }
    }
}
