/*
 * Declares one abstract lookup that turns a file into a vector of strings.
 */
package spdy.api.server;

import java.io.File;
import java.util.Vector;

public abstract class PushResourceFinder {

    public abstract Vector<String> find(File resource);

}
