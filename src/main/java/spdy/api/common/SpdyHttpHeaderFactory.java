/*
 * Caches one SpdyHttpHeader per SPDY version in a concurrent map, so callers share a single
 * instance for each version.
 */
package spdy.api.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpdyHttpHeaderFactory
{
    private static final Map<Short, SpdyHttpHeader> spdyHttpHeaders = new ConcurrentHashMap<Short, SpdyHttpHeader>();
    
    public static SpdyHttpHeader getInstance(short spdyVersion)
    {
        SpdyHttpHeader spdyHttpHeader = spdyHttpHeaders.get(spdyVersion);
        // The check and the put are separate steps, so concurrent first calls may each build an
        // instance. The map then keeps the last one put.
        if (spdyHttpHeader == null)
        {
            spdyHttpHeader = new SpdyHttpHeader(spdyVersion);
            spdyHttpHeaders.put(spdyVersion, spdyHttpHeader);
        }
        return spdyHttpHeader;
    }
}
