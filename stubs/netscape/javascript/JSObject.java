/*
 * Stand-in for the browser's JavaScript bridge, which the Java Plug-in supplied to applets.
 * The window holds the page's "document"; the document's eval prints each script on a line
 * of its own to standard output, which is how the page's callbacks are seen here. A script
 * with arguments is printed only when it differs from the last one printed for the same
 * callback and file (its text before the first comma).
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Map;

public class JSObject {
	private Map<String, String> printed = new HashMap<String, String>();
	private JSObject document;

	public static JSObject getWindow(Applet applet) {
		JSObject window = new JSObject();
		window.document = new JSObject();
		return window;
	}

	public Object getMember(String name) {
		return "document".equals(name) ? document : null;
	}

	public synchronized Object eval(String script) {
		int comma = script.indexOf(',');
		if (comma < 0 || !script.equals(printed.put(script.substring(0, comma), script))) {
			System.out.println(script);
		}
		return null;
	}
}
