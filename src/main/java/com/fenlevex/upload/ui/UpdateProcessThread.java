/*
 * Pushes upload progress from a SendFile into the web page by evaluating JavaScript calls, looping
 * without pause until the transfer ends. Each pass calls the page function named by updateProcess
 * once per file. On completion it sends a final update and then calls the function named by
 * onUploadFinished. If the socket closes first, it stops without the finish call.
 */
package com.fenlevex.upload.ui;

import java.util.Map;
import java.util.Set;

import netscape.javascript.JSObject;

public class UpdateProcessThread implements Runnable {
	private String updateProcess;
	private SendFile sendFile;
	private JSObject document;

	private String onUploadFinished;

	public JSObject getDocument() {
		return document;
	}

	public void setDocument(JSObject document) {
		this.document = document;
	}

	public String getUpdateProcess() {
		return updateProcess;
	}

	public void setUpdateProcess(String updateProcess) {
		this.updateProcess = updateProcess;
	}

	public SendFile getSendFile() {
		return sendFile;
	}

	public void setSendFile(SendFile sendFile) {
		this.sendFile = sendFile;
	}

	public String getOnUploadFinished() {
		return onUploadFinished;
	}

	public void setOnUploadFinished(String onUploadFinished) {
		this.onUploadFinished = onUploadFinished;
	}

	public UpdateProcessThread(String updateProcess, SendFile sendFile, JSObject document,
			String onUploadFinished) {
		super();
		this.updateProcess = updateProcess;
		this.sendFile = sendFile;
		this.document = document;
		this.onUploadFinished = onUploadFinished;
	}

	@Override
	public void run() {
		while (true) {
			if (sendFile != null) {
				// A missing ReceiveThread counts as complete, so the finish callback fires at once
				// with no progress update.
				boolean complete = sendFile.getReceiveThread() == null || sendFile.getReceiveThread().checkComplete();

				if (complete) {
					if (sendFile != null && sendFile.getReceiveThread() != null) {
						updateProcess();
					}
					if (getOnUploadFinished() != null) {// 上传完成
						document.eval(getOnUploadFinished() + "()");
					}
					return;
				}
				if (sendFile.getReceiveThread().getSocket().isClosed()) {// 连接已断开
					return;
				}
				updateProcess();
			}

		}

	}

	public void updateProcess() {
		if (updateProcess != null) {

			Map<String, Long> processMap = sendFile.getProcess();
			Set<String> keys = processMap.keySet();
			for (String key : keys) {

				// Builds a call such as onProgress("ab12…",65536): the hex hash in quotes and the
				// acknowledged offset as a number.
				String jsFunction = updateProcess + "(\"" + key + "\"," + processMap.get(key) + ")";
				document.eval(jsFunction);
			}

		}
	}
}
