package net.pellevan.skindownload;

/**
 * 图片资源下载处理
 */
public class DownloadProcessor extends Thread {
	
	public static boolean running = false;
}
