/*
 * Drives the applet end to end. A real UploadServer runs on a daemon thread over a temporary store
 * folder. Each test opens the applet through Page and picks files through its actual Swing file
 * dialog. The page's callbacks are watched by capturing System.out, where JSObject's eval prints
 * them. Uploaded files are then compared byte for byte with what lands in the store.
 */
package com.fenlevex.upload.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.apache.commons.codec.binary.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import browser.Page;
import server.UploadServer;

import com.fenlevex.upload.utils.FileHashUtils;

/** The applet joined as its page joins it, talking to the upload server stand-in. */
public class UploadTest {
	@ClassRule
	public static TemporaryFolder store = new TemporaryFolder();
	/**
	 * Shared by all tests: the port the server was started on, kept as text because Page takes
	 * params as name=value strings.
	 */
	private static String port;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private PrintStream stdout = System.out;
	private ByteArrayOutputStream page = new ByteArrayOutputStream();

	@BeforeClass
	public static void startServer() throws Exception {
		// Asks the system for a free port, then closes the socket at once so the server can bind
		// that port itself.
		ServerSocket free = new ServerSocket(0);
		port = String.valueOf(free.getLocalPort());
		free.close();
		// UploadServer.main loops forever accepting connections, so it needs its own thread; as a
		// daemon it does not keep the JVM alive after the tests.
		Thread server = new Thread(() -> {
			try {
				UploadServer.main(new String[] { port, store.getRoot().getPath() });
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		server.setDaemon(true);
		server.start();
		// Tries to connect every 50 ms and rethrows the last failure after 101 tries, about five
		// seconds, so no test starts before the server listens.
		for (int i = 0;; i++) {
			try {
				new Socket("localhost", Integer.parseInt(port)).close();
				return;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	@Before
	public void capturePage() {
		// Every line eval prints lands in page; autoflush is on because waitFor reads the buffer
		// from the test thread while other threads print.
		System.setOut(new PrintStream(page, true));
	}

	@After
	public void restore() {
		System.setOut(stdout);
	}

	private static Upload open() {
		// The callback params name the functions whose calls appear in page, such as
		// onUploadFinished().
		return Page.open("allowTypes=avi,mp4", "isMulti=true", "onSelect=onSelect", "ipAddress=localhost",
				"port=" + port, "updateProcess=updateProcess", "onUploadFinished=onUploadFinished");
	}

	private File file(String name, int size) throws IOException {
		byte[] data = new byte[size];
		// Seeding with the size makes each file's content the same on every run.
		new Random(size).nextBytes(data);
		return Files.write(folder.getRoot().toPath().resolve(name), data).toFile();
	}

	private static String hash(File file) {
		return Hex.encodeHexString(FileHashUtils.getHash(file));
	}

	/** Opens the applet's file dialog, chooses the files in it and approves, as a user does. */
	private static JFileChooser choose(final Upload upload, final File... files) throws Exception {
		// showFileDialog runs on its own thread so this one can find and drive the dialog while
		// that call is still open.
		Thread call = new Thread(() -> upload.showFileDialog());
		call.start();
		JFileChooser chooser = null;
		// Looks every 50 ms, up to 200 times (about ten seconds), for a showing JDialog whose
		// content pane holds a JFileChooser.
		for (int i = 0; chooser == null && i < 200; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog) {
					for (Component component : ((JDialog) window).getContentPane().getComponents()) {
						if (component instanceof JFileChooser) {
							chooser = (JFileChooser) component;
						}
					}
				}
			}
		}
		final JFileChooser open = chooser;
		// Swing components are changed on the event dispatch thread; approveSelection closes the
		// dialog so the showFileDialog call can go on.
		EventQueue.invokeAndWait(() -> {
			open.setSelectedFiles(files);
			open.approveSelection();
		});
		// Waits at most ten seconds for showFileDialog to finish handling the choice before the
		// caller checks the applet's state.
		call.join(10000);
		return chooser;
	}

	private void waitFor(String line) throws InterruptedException {
		// Polls for up to 600 × 50 ms, about 30 seconds; the trailing newline means the text must
		// end a line, so "offset:7" would not match "offset:70000".
		for (int i = 0; i < 600 && !page.toString().contains(line + "\n"); i++) {
			Thread.sleep(50);
		}
		assertTrue(page.toString(), page.toString().contains(line + "\n"));
	}

	@Test
	public void initTakesTheParams() {
		Upload upload = Page.open("allowTypes=jpg", "isMulti=true", "onSelect=picked", "ipAddress=localhost",
				"port=none", "updateProcess=progress", "onUploadFinished=done");
		assertEquals("jpg", upload.allowTypes);
		assertTrue(upload.isMulti);
		assertEquals("picked", upload.onSelect);
		assertEquals("localhost", upload.ipAddress);
		// "none" is not a number, so the applet is expected to fall back to port 1680.
		assertEquals(1680, upload.port);
		assertEquals("progress", upload.updateProcess);
		assertEquals("done", upload.onUploadFinished);
	}

	@Test
	public void chosenFilesAreKeptByHashAndRemovable() throws Exception {
		Upload upload = open();
		File a = file("a.avi", 500);
		File b = file("b.mp4", 3000);
		JFileChooser chooser = choose(upload, a, b);
		// isMulti=true is expected to enable multiple selection, and allowTypes to install
		// MyFileFilter on the chooser.
		assertTrue(chooser.isMultiSelectionEnabled());
		assertTrue(chooser.getFileFilter() instanceof MyFileFilter);
		// Chosen files are kept in the order chosen and also mapped by the hex form of their hash.
		assertEquals(Arrays.asList(a, b), upload.files);
		assertEquals(a, upload.fileMap.get(hash(a)));
		assertEquals(b, upload.fileMap.get(hash(b)));
		waitFor("onSelect()");

		// A second choice replaces the first rather than adding to it.
		choose(upload, a);
		assertEquals(Arrays.asList(a), upload.files);
		assertEquals(1, upload.fileMap.size());

		// b was dropped by the second choice, so removing it reports false.
		assertFalse(upload.removeFile(hash(b)));
		assertTrue(upload.removeFile(hash(a)));
		assertTrue(upload.files.isEmpty());
		assertTrue(upload.fileMap.isEmpty());
	}

	@Test
	public void uploadSendsEachFileWholeAndShowsProgress() throws Exception {
		Upload upload = open();
		File big = file("big.avi", 200000);
		File small = file("small.mp4", 700);
		choose(upload, big, small);
		upload.upload();
		// The test waits for the finish callback instead of relying on upload having returned.
		waitFor("onUploadFinished()");
		assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(new File(store.getRoot(), "big.avi").toPath()));
		assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(new File(store.getRoot(), "small.mp4").toPath()));
		// Each file's progress must reach its full size, printed with its hex hash and byte count.
		waitFor("updateProcess(\"" + hash(big) + "\",200000)");
		waitFor("updateProcess(\"" + hash(small) + "\",700)");
	}

	@Test
	public void uploadOfNothingFinishes() throws Exception {
		open().upload();
		waitFor("onUploadFinished()");
	}

	@Test
	public void uploadStopsWaitingWhenTheServerCloses() throws Exception {
		// A plain ServerSocket that accepts one connection and closes it without answering acts as
		// a server that drops the link.
		ServerSocket server = new ServerSocket(0);
		Upload upload = Page.open("isMulti=true", "ipAddress=localhost", "port=" + server.getLocalPort());
		choose(upload, file("lost.avi", 500));
		upload.upload();
		// The progress thread is expected to be running before the connection is accepted, and to
		// end once the server closes it.
		waitForUpdating(true);
		server.accept().close();
		server.close();
		waitForUpdating(false);
	}

	private static void waitForUpdating(boolean expected) throws InterruptedException {
		for (int i = 0; i < 100 && updating() != expected; i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, updating());
	}

	private static boolean updating() {
		// Detects a live UpdateProcessThread by scanning every thread's stack for a frame of that
		// class, with no reference to the applet's thread needed.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement element : stack) {
				if (element.getClassName().equals(UpdateProcessThread.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void uploadResumesFromTheSizeTheServerHolds() throws Exception {
		Upload upload = open();
		File file = file("resume.avi", 150000);
		byte[] data = Files.readAllBytes(file.toPath());
		// Stores the first 70000 bytes beforehand, so the server's check reply reports size 70000
		// and the applet is expected to resume from there.
		Files.write(new File(store.getRoot(), "resume.avi").toPath(), Arrays.copyOf(data, 70000));
		choose(upload, file);
		upload.upload();
		waitFor("onUploadFinished()");
		String out = page.toString();
		// The first printed offset must be 70000, not 0, and the stored file must end up whole.
		assertTrue(out, out.substring(out.indexOf("offset:")).startsWith("offset:70000\n"));
		assertArrayEquals(data, Files.readAllBytes(new File(store.getRoot(), "resume.avi").toPath()));
	}
}
