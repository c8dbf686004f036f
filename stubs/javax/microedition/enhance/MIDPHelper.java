package javax.microedition.enhance;

import java.io.InputStream;

/**
 * Stand-in for the repackaging tool's resource helper, which no served package holds.
 * It returns the named resource of the application jar, or null when there is none. The class
 * argument is not used: callers pass String.class, whose loader sees no application resources on a
 * modern JVM, so the resource is looked up through this class instead.
 */
public final class MIDPHelper {

	public static InputStream b(Class cls, String name) {
		return MIDPHelper.class.getResourceAsStream(name);
	}
}
