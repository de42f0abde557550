/*
 * Applet that lets a web page pick files and upload them. Page parameters set the allowed
 * suffixes, multi-selection, the server address and the names of JavaScript callbacks; the page
 * then calls showFileDialog, removeFile and upload. Selected files are held in files and in
 * fileMap, keyed by hex content hash. upload hands the list to SendFile and starts an
 * UpdateProcessThread that reports progress back to the page.
 */
package com.fenlevex.upload.ui;

import com.fenlevex.upload.utils.FileHashUtils;
import org.apache.commons.codec.binary.Hex;

import java.applet.Applet;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;

import netscape.javascript.JSObject;

public class Upload extends Applet {
	private static final long serialVersionUID = -4877847163431952450L;

	public List<File> files = new ArrayList<File>();
	public String allowTypes = "avi,mp4,3gp,rmvb,jpg,png";
	public boolean isMulti = false;
	public String onSelect = null;
	public String updateProcess = null;
	public String onUploadFinished = null;
	public String ipAddress = "127.0.0.1";
	public int port = 1680;
	public Map<String, File> fileMap = new HashMap<String, File>();
	private JFileChooser jFileChooser;
	private JSObject document;
	private SendFile sendFile;

	public void init() {

		// Each parameter overrides its default only when it is present.
		String paramAllowTypes = getParameter("allowTypes");
		String paramIsMulti = getParameter("isMulti");
		String paramOnSelect = getParameter("onSelect");
		String paramIpAddress = getParameter("ipAddress");
		String paramPort = getParameter("port");
		String paramUpdateProcess = getParameter("updateProcess");
		String paramOnUploadFinished = getParameter("onUploadFinished");

		if (paramAllowTypes != null) {
			allowTypes = paramAllowTypes;
		}
		if (paramIsMulti != null) {
			try {
				// parseBoolean does not throw; any value other than "true", in any letter case,
				// gives false.
				isMulti = Boolean.parseBoolean(paramIsMulti);
			} catch (Exception e) {

			}
		}
		if (paramOnSelect != null) {
			onSelect = paramOnSelect;
		}
		if (paramIpAddress != null) {
			ipAddress = paramIpAddress;
		}
		if (paramPort != null) {

			try {
				// A port that is not a number leaves the default in place.
				port = Integer.parseInt(paramPort);
			} catch (Exception e) {

			}
		}
		if (paramUpdateProcess != null) {
			updateProcess = paramUpdateProcess;
		}
		if (paramOnUploadFinished != null) {

			onUploadFinished = paramOnUploadFinished;
		}

		jFileChooser = new JFileChooser();
		// Suffixes are split on commas exactly as given, with any spaces kept.
		MyFileFilter myFileFilter = new MyFileFilter(allowTypes.split(","));
		jFileChooser.setFileFilter(myFileFilter);
		jFileChooser.setMultiSelectionEnabled(isMulti);

		JSObject window = JSObject.getWindow(this);
		// Every callback is evaluated against this page document.
		document = (JSObject) window.getMember("document");
	}

	/**
	 * 显示文件选择对话框
	 */
	public void showFileDialog() {
		int result = jFileChooser.showOpenDialog(this);

		if (result == JFileChooser.APPROVE_OPTION) { // 如果返回结果是用户选择了文件
			File[] selectFiles = jFileChooser.getSelectedFiles();
			// 单选模式下只有getSelectedFile有值
			if (selectFiles.length == 0 && jFileChooser.getSelectedFile() != null) {
				selectFiles = new File[] { jFileChooser.getSelectedFile() };
			}
			// A new selection replaces the previous one instead of adding to it.
			this.files.clear();
			fileMap.clear();
			for (File file : selectFiles) {
				String hash = Hex.encodeHexString(FileHashUtils.getHash(file));
				// Files with equal hashes are kept only once in files, while fileMap ends up
				// holding the last of them.
				if (fileMap.get(hash) == null) {
					this.files.add(file);
				}
				fileMap.put(hash, file);
			}
			if (onSelect != null) {
				// 选择完成后的回调方法
				document.eval(onSelect + "()");
			}

		}
	}

	/**
	 * 根据文件的Hash值删除文件
	 * 
	 * @param hash
	 *            hash值
	 * @return 是否删除成功
	 */
	public boolean removeFile(String hash) {
		// Returns false and changes nothing for an unknown hash.
		File file = fileMap.get(hash);
		if (file != null) {
			files.remove(file);
			fileMap.remove(hash);
			return true;
		}
		return false;
	}

	/**
	 * 上传
	 */
	public void upload() {
		// SendFile receives this same files list, not a copy.
		sendFile = new SendFile(ipAddress, port, files);

		try {

			sendFile.start();

			// From here on, fileMap is the map SendFile built at upload time, so a later
			// removeFile acts on that map.
			fileMap = sendFile.getFileMap();
			UpdateProcessThread updateProcessThread = new UpdateProcessThread(updateProcess, sendFile,
					document, onUploadFinished);

			Thread thread = new Thread(updateProcessThread);
			thread.start();

		} catch (Exception e) {

			// If start fails, only the stack trace is printed and no progress thread starts, so
			// the page gets no callback.
			e.printStackTrace();
		}

	}

}
