package spdy.api.common;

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

}
