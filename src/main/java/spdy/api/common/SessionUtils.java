/*
 * Offers static helpers that send a stream reset or a session GO_AWAY. Each helper wraps any
 * failure of the underlying call in an SPDYException that names the stream or session.
 */
package spdy.api.common;

import org.eclipse.jetty.spdy.api.GoAwayInfo;
import org.eclipse.jetty.spdy.api.RstInfo;
import org.eclipse.jetty.spdy.api.SPDYException;
import org.eclipse.jetty.spdy.api.Session;
import org.eclipse.jetty.spdy.api.Stream;
import org.eclipse.jetty.spdy.api.StreamStatus;

public class SessionUtils
{
    public static void reset(Stream stream, StreamStatus status)
    {
        Session session = stream.getSession();
        // The reset targets the stream by its id on its own session, with the given status code.
        RstInfo rstInfo = new RstInfo(stream.getId(), status);
        try
        {
            session.rst(rstInfo);
        }
        catch (Exception e)
        {
            throw new SPDYException("Reset stream " + stream + " failed - ", e);
        }
    }

    public static void bye(Session session)
    {
        try
        {
            // A default GoAwayInfo is sent, so no custom status or timeout is chosen here.
            session.goAway(new GoAwayInfo());
        }
        catch (Exception e)
        {
            throw new SPDYException("Close session " + session + " failed - ", e);
        }
    }
}
