package spdy.api.common;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Constants
{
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
        Path root = Paths.get(WEB_ROOT_DIR).toAbsolutePath().normalize();
        Path resource = Paths.get(root.toString(), path).normalize();
        return resource.startsWith(root) ? resource.toFile() : null;
    }

}
