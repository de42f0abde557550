/*
 * Starts an upload of a list of files. It hashes each file, sends one check request with every
 * hash, size and name, and then hands the open socket to a ReceiveThread that carries out the
 * transfer. fileMap, keyed by hex hash, is the same map object the ReceiveThread uses to look up
 * files and their lengths, and getProcess exposes that thread's progress.
 */
package com.fenlevex.upload.ui;

import com.fenlevex.upload.net.CheckStatusProtocol;
import com.fenlevex.upload.utils.FileHashUtils;
import org.apache.commons.codec.binary.Hex;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SendFile {
	private String ipAddress;
	private int port;
	private List<File> files = new ArrayList<File>();
	private Map<String, File> fileMap = new HashMap<String, File>();
	private ReceiveThread receiveThread;

	public Map<String, File> getFileMap() {
		return fileMap;
	}

	public void setFileMap(Map<String, File> fileMap) {
		this.fileMap = fileMap;
	}

	public ReceiveThread getReceiveThread() {
		return receiveThread;
	}

	public void setReceiveThread(ReceiveThread receiveThread) {
		this.receiveThread = receiveThread;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public List<File> getFiles() {
		return files;
	}

	public void setFiles(List<File> files) {
		this.files = files;
	}

	public SendFile(String ipAddress, int port, List<File> files) {
		super();
		this.ipAddress = ipAddress;
		this.port = port;
		this.files = files;
	}

	// 发送检验文件状态消息
	public void start() throws Exception {
		// With no files, no connection is made and receiveThread stays null, which
		// UpdateProcessThread treats as finished.
		if (files.size() == 0) {
			return;
		}
		// The map is rebuilt on each start, so a second call replaces the hashes from the first.
		fileMap.clear();
		CheckStatusProtocol checkStatusProtocol = new CheckStatusProtocol();
		checkStatusProtocol.setFileCount(files.size());
		List<Long> sizeList = new ArrayList<Long>();
		List<String> nameList = new ArrayList<String>();
		List<String> hashList = new ArrayList<String>();
		for (File file : files) {
			sizeList.add(file.length());
			nameList.add(file.getName());
			String hashString = Hex.encodeHexString(FileHashUtils.getHash(file));
			hashList.add(hashString);
			// Two files with the same content share one key, so the map keeps the later one while
			// the request lists both.
			fileMap.put(hashString, file);
		}
		checkStatusProtocol.setFileSizeList(sizeList);
		checkStatusProtocol.setNameList(nameList);
		checkStatusProtocol.setHashStringList(hashList);

		Socket socket = new Socket(ipAddress, port);

		try {
			byte[] buffer = checkStatusProtocol.toByteArray();

			socket.getOutputStream().write(buffer);
		} catch (Exception e) {
			// If writing the request fails, the socket is closed and the error rethrown before any
			// receiving thread exists.
			socket.close();
			throw e;
		}
		receiveThread = new ReceiveThread(socket, fileMap);
		Thread thread = new Thread(receiveThread);
		thread.start();

	}
	/**
	 * Reports 0 for each known hash until start creates the thread; after that, returns the
	 * thread's live map.
	 */
	public Map<String,Long> getProcess(){
		if(receiveThread != null){
			return receiveThread.getProcess();
		}else{
			Set<String> keys = fileMap.keySet();
			Map<String ,Long> result = new HashMap<String, Long>();
			for(String key : keys){
				result.put(key, 0L);
			}
			return result;
		}
		
	}
}
