/*
 * Writes a byte-array prefix to a file stream.
 */
package spdy.api.common;

import java.io.FileOutputStream;
import java.io.IOException;

public class DataUtils
{
    public static final void storeDataToFile(FileOutputStream fos, byte[] data, int length)
    {
        try
        {
            // Only the first length bytes of data are written.
            fos.write(data, 0, length);
        }
        catch (IOException e)
        {
        }
    }
}
