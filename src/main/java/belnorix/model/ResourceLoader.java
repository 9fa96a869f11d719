/*
 * Opens the resource at a path as an input stream.
 */
package belnorix.model;

import java.io.InputStream;

public interface ResourceLoader {
	public InputStream getResource(String path);
}
