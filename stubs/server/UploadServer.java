/*
 * Stand-in for the upload server, which is not part of this project. It answers the applet's
 * check and upload messages with the project's own net/ classes and stores each file in a
 * folder, under its name from the check message; one thread a connection.
 * Arguments: the port (1680 by default) and the folder (the current one by default).
 */
package server;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

import com.fenlevex.upload.net.CheckStatusProtocol;
import com.fenlevex.upload.net.CheckStatusReturnProtocol;
import com.fenlevex.upload.net.UploadProtocol;
import com.fenlevex.upload.net.UploadReturnProtocol;
import com.fenlevex.upload.utils.Operation;

public class UploadServer implements Runnable {
	private Socket socket;
	private File folder;
	private Map<String, File> fileMap = new HashMap<String, File>();

	public UploadServer(Socket socket, File folder) {
		this.socket = socket;
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1680;
		File folder = new File(args.length > 1 ? args[1] : ".");
		ServerSocket serverSocket = new ServerSocket(port);
		System.out.println("Upload server on port " + port + ", storing in " + folder.getAbsolutePath());
		while (true) {
			new Thread(new UploadServer(serverSocket.accept(), folder)).start();
		}
	}

	@Override
	public void run() {
		try {
			DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
			while (true) {
				int operation = dataInputStream.readInt();
				if (operation == Operation.TAG_CHECK) {
					doCheck(CheckStatusProtocol.parse(dataInputStream));
				} else if (operation == Operation.TAG_UPLOAD) {
					doUpload(UploadProtocol.parse(dataInputStream));
				} else {
					return;
				}
			}
		} catch (EOFException e) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void doCheck(CheckStatusProtocol checkStatusProtocol) throws Exception {
		CheckStatusReturnProtocol returnProtocol = new CheckStatusReturnProtocol();
		returnProtocol.setFileCount(checkStatusProtocol.getFileCount());
		for (int i = 0; i < checkStatusProtocol.getFileCount(); i++) {
			String hash = checkStatusProtocol.getHashStringList().get(i);
			String name = checkStatusProtocol.getNameList().get(i);
			File file = new File(folder, name);
			fileMap.put(hash, file);
			returnProtocol.addHashString(hash);
			returnProtocol.addFileSize(file.length());
			returnProtocol.addNameString(name);
		}
		socket.getOutputStream().write(returnProtocol.toByteArray());
	}

	private void doUpload(UploadProtocol uploadProtocol) throws IOException {
		if (uploadProtocol == null) {
			return;
		}
		File file = fileMap.get(Hex.encodeHexString(uploadProtocol.getHash()));
		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
		randomAccessFile.seek(uploadProtocol.getOffset());
		randomAccessFile.write(uploadProtocol.getBuffer());
		randomAccessFile.close();
		UploadReturnProtocol returnProtocol = new UploadReturnProtocol();
		returnProtocol.setHash(uploadProtocol.getHash());
		returnProtocol.setReceiveSize(file.length());
		socket.getOutputStream().write(returnProtocol.toByteArray());
	}
}
