/*
 * Checks two common helpers: SPDY/3 header names carry a leading colon while SPDY/2 uses plain
 * words such as url for the path, and a Cookie header is split into values read by name.
 */
package spdy.api;

import static org.junit.Assert.assertEquals;

import org.eclipse.jetty.spdy.api.SPDY;
import org.eclipse.jetty.util.Fields;
import org.junit.Test;

import spdy.api.common.CookieDecomposer;
import spdy.api.common.HttpHeaderConstants;
import spdy.api.common.SpdyHttpHeaderFactory;

public class CommonTest
{
    @Test
    public void headerNamesFollowTheVersionAskedFor()
    {
        assertEquals(":method", SpdyHttpHeaderFactory.getInstance(SPDY.V3).getMethod());
        assertEquals("method", SpdyHttpHeaderFactory.getInstance(SPDY.V2).getMethod());
        assertEquals("url", SpdyHttpHeaderFactory.getInstance(SPDY.V2).getPath());
        assertEquals(":path", SpdyHttpHeaderFactory.getInstance(SPDY.V3).getPath());
    }

    @Test
    public void everyCookieOfAHeaderIsReadByItsName()
    {
        Fields headers = new Fields();
        // The value holds a flag with no equals sign and ends in a semicolon, yet both named
        // cookies still read back.
        headers.put(HttpHeaderConstants.COOKIE, "sid=abc; secure; theme=dark;");
        CookieDecomposer cookies = new CookieDecomposer(headers, HttpHeaderConstants.COOKIE);

        assertEquals("abc", cookies.getCookieField("sid"));
        assertEquals("dark", cookies.getCookieField("theme"));
    }
}
