/*
 * Stand-in for the browser page that embeds the applet: it does the browser's part and no more.
 * The applet's <param>s are given as name=value arguments; the page's calls are typed on
 * standard input, one a line: showFileDialog, removeFile <hash>, upload. After showFileDialog
 * and removeFile it lists the chosen files, one "hash path" a line. Closing the window ends it.
 */
package browser;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import com.fenlevex.upload.ui.Upload;

public class Page {

	public static Upload open(String... params) {
		final Map<String, String> paramMap = new HashMap<String, String>();
		for (String param : params) {
			int equals = param.indexOf('=');
			paramMap.put(param.substring(0, equals), param.substring(equals + 1));
		}
		Upload upload = new Upload();
		upload.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return null;
			}

			public URL getCodeBase() {
				return null;
			}

			public String getParameter(String name) {
				return paramMap.get(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		JFrame frame = new JFrame("Upload");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(upload);
		frame.setSize(300, 100);
		frame.setVisible(true);
		upload.init();
		upload.start();
		return upload;
	}

	public static void main(String[] args) throws Exception {
		Upload upload = open(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+");
			try {
				if ("showFileDialog".equals(words[0])) {
					upload.showFileDialog();
					list(upload);
				} else if ("removeFile".equals(words[0]) && words.length > 1) {
					System.out.println(upload.removeFile(words[1]));
					list(upload);
				} else if ("upload".equals(words[0])) {
					upload.upload();
				}
			} catch (RuntimeException e) { // the page goes on after a call that failed
				e.printStackTrace();
			}
		}
	}

	private static void list(Upload upload) {
		for (Map.Entry<String, File> entry : upload.fileMap.entrySet()) {
			System.out.println(entry.getKey() + " " + entry.getValue());
		}
	}
}
