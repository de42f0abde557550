/*
 * Drives the upload after the check request has been sent: it reads server replies from the socket
 * and answers each one with the next chunk of the named file. process maps each file hash to the
 * offset the server last reported, and other threads read it through getProcess to show progress.
 * The loop ends once every offset equals its file's length, or when the stream ends or fails,
 * which closes the socket.
 */
package com.fenlevex.upload.ui;

import com.fenlevex.upload.net.CheckStatusReturnProtocol;
import com.fenlevex.upload.net.UploadProtocol;
import com.fenlevex.upload.net.UploadReturnProtocol;
import com.fenlevex.upload.utils.Operation;
import org.apache.commons.codec.binary.Hex;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReceiveThread implements Runnable {
	private Socket socket;

	private Map<String, File> fileMap;
	private Map<String, Long> process = new HashMap<String, Long>();

	public ReceiveThread(Socket socket, Map<String, File> fileMap) {
		super();
		this.socket = socket;
		this.fileMap = fileMap;
		// Seeding every hash at 0 keeps checkComplete false until the server reports on each file;
		// an empty fileMap counts as complete at once.
		Set<String> keys = fileMap.keySet();
		for(String key : keys){
			process.put(key, 0L);
		}
	}

	public Map<String, Long> getProcess() {
		return process;
	}

	public void setProcess(Map<String, Long> process) {
		this.process = process;
	}

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public Map<String, File> getFileMap() {
		return fileMap;
	}

	public void setFileMap(Map<String, File> fileMap) {
		this.fileMap = fileMap;
	}

	/**
	 * True only when, for every hash in process, the recorded offset equals the file's current
	 * length; a 0-byte file counts as complete from the start.
	 */
	public boolean checkComplete(){
		Set<String> keySet = process.keySet();
		
		int count = 0;
		for(String hash : keySet){
			
			long len = process.get(hash);
			long size = fileMap.get(hash).length();
			
			if( len == size){
			
				count++;
			}
		}
		if(count == keySet.size()){
		
			return true;
		}
		return false;
		
	}
	@Override
	public void run() {
		try {
			while (true) {
				if(checkComplete()){
					return ;
				}
			
				// DataInputStream adds no buffer, so wrapping the socket stream afresh on each
				// pass loses no bytes between replies.
				DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
				// Blocks until the next reply; the tag decides which parser reads the body that
				// follows.
				int operation = dataInputStream.readInt();
			
				if (operation == Operation.TAG_CHECK_RESULT) { // 校验返回
				
					doCheckResult(dataInputStream);
				} else if (operation == Operation.TAG_UPLOAD_RESULT) { // 上传结果返回

					doUploadResult(dataInputStream);
				}
			}
		} catch (Exception e) {
			// End of stream is treated as the normal way the server closes the connection, so only
			// other errors are printed.
			if (!(e instanceof EOFException)) {
				e.printStackTrace();
			}
			try {
				socket.close();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * 处理上传结果返回
	 * 
	 * @param dataInputStream
	 *            输入流
	 * @throws Exception
	 *             异常
	 */
	public void doUploadResult(DataInputStream dataInputStream) throws Exception {
		UploadReturnProtocol uploadReturnProtocol = UploadReturnProtocol
				.parse(dataInputStream);
		String hash = Hex.encodeHexString(uploadReturnProtocol.getHash());
		long receiveSize = uploadReturnProtocol.getReceiveSize();
	
		// The server's received size becomes the next offset, so each acknowledgement triggers at
		// most one further chunk.
		File file = fileMap.get(hash);
		send(hash, file, receiveSize);

	}

	/**
	 * 处理校验结果返回
	 * 
	 * @param dataInputStream
	 *            输入流
	 * @throws Exception
	 *             异常
	 */
	public void doCheckResult(DataInputStream dataInputStream) throws Exception {
		CheckStatusReturnProtocol returnProtocol = CheckStatusReturnProtocol.parse(dataInputStream);

		int count = returnProtocol.getFileCount();
		// Files named in the reply resume from the size the server reports, and every other file
		// in fileMap starts from 0; a count of 0 starts them all from 0.
		if (count > 0) {
			List<String> hashList = returnProtocol.getHashStringList();
			List<Long> sizeList = returnProtocol.getFileSizeList();
	
			for (int i = 0; i < count; i++) {
				String hash = hashList.get(i);
				File file = fileMap.get(hash);
				long receiveSize = sizeList.get(i);
			
				send(hash, file, receiveSize);
	
			}
			Set<String> hashKeySet = fileMap.keySet();
			for (String hash : hashKeySet) {
				if (!hashList.contains(hash)) {
					File file = fileMap.get(hash);
					long receiveSize = 0;
					send(hash, file, receiveSize);
			
				}
			}
		} else { // 一个都不存在，全部发送
	
			Set<String> hashKeySet = fileMap.keySet();
			for (String hash : hashKeySet) {
				
					File file = fileMap.get(hash);
					long receiveSize = 0;
					send(hash, file, receiveSize);
					
			}
		}

		Thread.currentThread().interrupt();
	}

	/**
	 * 发送数据
	 * 
	 * @param hash
	 *            文件的Hash值
	 * @param file
	 *            要发送的文件
	 * @param offset
	 *            偏移量
	 * @throws Exception
	 *             异常
	 */
	public void send(String hash, File file, long offset) throws Exception {
		// Progress is recorded before sending, so it counts bytes the server has acknowledged, not
		// bytes written.
		process.put(hash, offset);
		System.out.println("offset:" + offset);
	
		// Once the offset reaches the length, nothing is sent, and the recorded offset makes this
		// file complete for checkComplete.
		if (offset >= file.length()) { // 文件发送完成
				return ;
		}

		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
		if (offset > 0) {
			randomAccessFile.seek(offset);
		}
		// Chunks hold at most 65536 bytes. Example: a 150000-byte file goes out at offsets 0,
		// 65536 and 131072, the last chunk holding 18928 bytes, and a server report of 150000
		// finishes it.
		byte[] buffer = new byte[65536];
		int len = randomAccessFile.read(buffer);
		randomAccessFile.close();

		if (len > 0) {
			UploadProtocol uploadProtocol = new UploadProtocol();
	
			uploadProtocol.setHash(Hex.decodeHex(hash));
			uploadProtocol.setOffset(offset);
			uploadProtocol.setBufferLen(len);
			// Only the bytes actually read are copied, so a final partial chunk carries no
			// leftover data.
			uploadProtocol.setBuffer(Arrays.copyOf(buffer, len));
			socket.getOutputStream().write(uploadProtocol.toByteArray());
		}else{
			System.out.println("发送完成.........");
		}
	

	}
}
