package spdy.api.common;

import java.io.File;

import org.eclipse.jetty.util.URIUtil;

public class Constants
{
    /**
     * This is read once, when the class loads. The "webroot" system property must be set before
     * that. A relative value is resolved against the working directory.
     */
    public static String WEB_ROOT_DIR = "webapps";

    static
    {
        String webroot = System.getProperty("webroot");
        if (webroot != null)
        {
            WEB_ROOT_DIR = webroot;
        }
    }

    /**
     * @param path
     *            The path of a request, beginning with "/".
     * @return The file at path under WEB_ROOT_DIR, or null if path leads outside WEB_ROOT_DIR.
     */
    public static File getWebResource(String path)
    {
        String canonicalPath = URIUtil.canonicalPath(path);
        // The path is joined by plain concatenation, so it must start with "/".
        return canonicalPath == null ? null : new File(WEB_ROOT_DIR + canonicalPath);
    }

}
