/*
 * Defines the callback that receives a pushed resource's path and collected bytes.
 */
package spdy.api.client;

public abstract class ClientDataProcessor
{
    public abstract void process(String path, byte[] data, int dataSize);
}
