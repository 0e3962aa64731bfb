/*
 * Writes a PUT request body into the target file through a fixed 64KB buffer. The constructor
 * opens the file for writing, and each data frame is copied into the buffer. The buffer is flushed
 * to the file whenever the next frame would not fit, and once more on the last frame, after which
 * the file is closed. If the file cannot be opened or closed, the stream is reset with
 * INTERNAL_ERROR.
 */
package spdy.api.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.jetty.spdy.api.DataInfo;
import org.eclipse.jetty.spdy.api.Stream;
import org.eclipse.jetty.spdy.api.StreamFrameListener;
import org.eclipse.jetty.spdy.api.StreamStatus;

import spdy.api.common.DataUtils;
import spdy.api.common.SessionUtils;

public class ServerPutStreamFrameListener extends StreamFrameListener.Adapter {

    private static final int DEFAULT_BUFFER_SIZE = 65536;    // 64KB, the largest data frame

    private final File resource;
    /**
     * Stays null when the constructor fails to open the file; onData checks this first.
     */
    private FileOutputStream fos;
    private byte[] data;
    private int pos;

    public ServerPutStreamFrameListener(final File resource) {
        this.resource = resource;

        try {
            // Opening the file creates or truncates it before any body data arrives.
            this.fos = new FileOutputStream(resource);
        }
        catch (FileNotFoundException e) {
        }

        this.data = new byte[DEFAULT_BUFFER_SIZE];
        this.pos = 0;
    }

    @Override
    public void onData(Stream stream, DataInfo dataInfo) {
        // the file could not be opened: the upload fails
        if (fos == null) {
            SessionUtils.reset(stream, StreamStatus.INTERNAL_ERROR);
            return;
        }

        final int dataLength = dataInfo.length();

        // flush the buffer to the file when the incoming chunk would not fit
        if (pos + dataLength > DEFAULT_BUFFER_SIZE) {
            // With 60000 bytes buffered and a 10000-byte frame, 70000 exceeds 65536, so the 60000
            // bytes are written and the frame is copied to the start of the buffer.
            DataUtils.storeDataToFile(fos, data, pos);
            pos = 0;
        }

        dataInfo.consumeInto(data, pos, dataLength);

        pos += dataLength;

        if (dataInfo.isClose()) {
            // Whatever is still buffered, including the final frame, is written before the file is
            // closed.
            DataUtils.storeDataToFile(fos, data, pos);

            try {
                fos.close();
            }
            catch (IOException e) {
                SessionUtils.reset(stream, StreamStatus.INTERNAL_ERROR);
            }
        }
    }
}
