/*
 * Holds the HTTP cookie header names as shared string constants.
 */
package spdy.api.common;

public class HttpHeaderConstants
{
    public static final String SET_COOKIE = "Set-Cookie";
    public static final String COOKIE = "Cookie";
}
