/*
 * Splits a cookie header value into name/value pairs and keeps them in a map, so that
 * getCookieField can look up a cookie by name after the constructor has parsed everything.
 */
package spdy.api.common;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.util.Fields;

public class CookieDecomposer
{
    private final Map<String, String> cookieFields;

    public CookieDecomposer(Fields headers, String cookieHeader)
    {
        cookieFields = new HashMap<String, String>();

        final char SEPARATOR_CHAR = ';';

        String fields = headers.get(cookieHeader).value();

        int start = 0;
        // Each ';' ends one part. For "a=1; b=2" the loop stores "a=1", and the line after the
        // loop stores " b=2".
        for (int end = fields.indexOf(SEPARATOR_CHAR); end != -1; end = fields.indexOf(SEPARATOR_CHAR, end + 1))
        {
            storeCookieField(fields, start, end);
            start = end + 1;
        }
        storeCookieField(fields, start, fields.length());
    }

    private final void storeCookieField(String fields, int start, int end)
    {
        String field = fields.substring(start, end);
        int pivot = field.indexOf('=');
        // a part without '=', such as the empty one after a trailing ';', holds no cookie
        if (pivot == -1)
        {
            return;
        }
        // Only the key is trimmed, so " b= 2" yields key "b" and value " 2".
        String key = field.substring(0, pivot).trim();
        String value = field.substring(pivot + 1);
        System.out.println("key: " + key + ", value: " + value);
        // If a name repeats, the later value replaces the earlier one.
        cookieFields.put(key, value);
    }

    public final String getCookieField(String key)
    {
        return cookieFields.get(key);
    }
}
