package spdy.api.common;

public class SpdyHttpHeaderFactory
{
    private static SpdyHttpHeader spdyHttpHeader;
    
    public static SpdyHttpHeader getInstance(short spdyVersion)
    {
        if (spdyHttpHeader == null)
        {
            spdyHttpHeader = new SpdyHttpHeader(spdyVersion);
        }
        return spdyHttpHeader;
    }
}
