/*
 * Runs the skin download on its own thread. It parses skinconfig.xml from the app's files dir,
 * fetches each listed file over HTTP into that same dir, and reports the start and the end through
 * the optional DownloadHandler. SkinDownload sets the static running flag before start, and run
 * clears it once the work ends, whether it succeeded or failed. A failure on any one file skips
 * the remaining files, and the stop message then carries the failure text instead of the count.
 */
package net.pellevan.skindownload;

import android.content.Context;

import com.normetix.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 图片资源下载处理
 * Reads skinconfig.xml (<file name url md5/> elements) from the files dir and downloads each
 * listed file that is missing there or, with checkforMd5Change, whose MD5 differs.
 */
public class DownloadProcessor extends Thread {
	
	private static final String THIS_FILE = "DownloadProcessor";
	/**
	 * Shared with SkinDownload.downloadSkin, which sets it to true; run clears it just before the
	 * stop message.
	 */
	public static boolean running = false;

	private boolean checkforMd5Change;
	private DownloadHandler handler;
	private File filesDir;

	public DownloadProcessor(boolean checkforMd5Change, DownloadHandler handler, Context ctx) {
		this.checkforMd5Change = checkforMd5Change;
		this.handler = handler;
		filesDir = ctx.getFilesDir();
	}

	public void run() {
		if (handler != null) {
			handler.sendStartMessage();
		}
		String result;
		try {
			NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(filesDir, "skinconfig.xml")).getElementsByTagName("file");
			int count = 0;
			for (int i = 0; i < files.getLength(); i++) {
				Element file = (Element) files.item(i);
				File dest = new File(filesDir, file.getAttribute("name"));
				// An absent file is always fetched. An existing file is hashed only when
				// checkforMd5Change is set, and its hex digest is compared to the md5 attribute
				// ignoring case.
				if (!dest.exists() || (checkforMd5Change && !md5(dest).equalsIgnoreCase(file.getAttribute("md5")))) {
					download(file.getAttribute("url"), dest);
					count++;
				}
			}
			result = "下载完成：" + count + "个文件";
		} catch (Exception e) {
			Log.e(THIS_FILE, "Skin download failed", e);
			result = "下载失败";
		}
		// Cleared before the stop message is sent, so a handler reacting to that message can
		// already start another download.
		running = false;
		if (handler != null) {
			handler.sendStopMessage(result);
		}
	}

	private void download(String url, File dest) throws Exception {
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = httpClient.execute(new HttpGet(url));
		// Any status other than 200 throws here, which ends the loop in run and yields the failure
		// result.
		if (httpResponse.getStatusLine().getStatusCode() != 200) {
			throw new Exception("can't get " + url + " : " + httpResponse.getStatusLine().getReasonPhrase());
		}
		byte[] data = EntityUtils.toByteArray(httpResponse.getEntity());
		FileOutputStream out = new FileOutputStream(dest);
		out.write(data);
		out.close();
	}

	private static String md5(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		byte[] buffer = new byte[2048];
		int bytes;
		while ((bytes = in.read(buffer)) > 0) {
			digest.update(buffer, 0, bytes);
		}
		in.close();
		StringBuffer hex = new StringBuffer();
		for (byte b : digest.digest()) {
			// Masking with 0xff and formatting with %02x give two lowercase hex digits per byte;
			// for example, byte -1 becomes "ff" and byte 10 becomes "0a".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
