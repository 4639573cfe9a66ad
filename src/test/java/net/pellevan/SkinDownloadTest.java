package net.pellevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.pellevan.skindownload.DownloadHandler;
import net.pellevan.skindownload.SkinDownload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.Provider;

@RunWith(RobolectricTestRunner.class)
public class SkinDownloadTest {

	private Host host;
	private Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Provider.start();
		host = new Host(System.out);
	}

	private byte[] served(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/provider/skin/hdpi/" + name).toPath());
	}

	private byte[] saved(String name) throws Exception {
		return Files.readAllBytes(new File(app.getFilesDir(), name).toPath());
	}

	@Test
	public void theNextLaunchShowsTheDownloadedLogo() throws Exception {
		host.launch(SplashActivity.class);
		host.settle(1500);
		assertArrayEquals(served("flashlogo.png"), saved("flashlogo.png"));
		host.launch(SplashActivity.class);
		BitmapDrawable logo = (BitmapDrawable) host.current().findViewById(R.id.splashview).getBackground();
		// The second launch's splash background must be the downloaded image, recognised by its
		// bitmap height.
		assertEquals(180, logo.getBitmap().getHeight());
	}

	/**
	 * Records each message: the obj for code 3 and the bare code otherwise. A finished run reads
	 * [2, text].
	 */
	private static class Messages extends DownloadHandler {
		List<Object> heard = new ArrayList<Object>();

		public void handleMessage(Message msg) {
			heard.add(msg.what == 3 ? msg.obj : msg.what);
		}
	}

	/** Runs a download and waits for its end; gives what its handler heard. */
	private List<Object> download(boolean checkforMd5Change, Messages second) {
		Messages handler = new Messages();
		SkinDownload.getInstance().downloadSkin(checkforMd5Change, handler, app);
		// A second download is started while the first runs; the test expects its handler to hear
		// nothing.
		if (second != null) {
			SkinDownload.getInstance().downloadSkin(checkforMd5Change, second, app);
		}
		// Waits at most 30 rounds of 100 ms for two messages; a run that hears fewer returns what
		// it has, and the equality checks then fail.
		for (int i = 0; i < 30 && handler.heard.size() < 2; i++) {
			host.settle(100);
		}
		return handler.heard;
	}

	@Test
	public void missingOrChangedFilesAreDownloaded() throws Exception {
		// Seeds the config from the hdpi asset and an outdated Green.png. Without md5 checking,
		// only the four missing files are fetched, and Green.png keeps its old bytes.
		InputStream in = app.getAssets().open("skinconfig_hdpi.xml");
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "skinconfig.xml"));
		out.write(in.readAllBytes());
		out.close();
		Files.write(new File(app.getFilesDir(), "Green.png").toPath(), "old".getBytes());

		Messages second = new Messages();
		assertEquals("[2, 下载完成：4个文件]", download(false, second).toString());
		assertTrue(second.heard.isEmpty());
		assertEquals("old", new String(saved("Green.png")));
		assertArrayEquals(served("Night.png"), saved("Night.png"));

		// With md5 checking, the changed Green.png is the one file fetched, and a further run
		// finds nothing to fetch.
		assertEquals("[2, 下载完成：1个文件]", download(true, null).toString());
		assertArrayEquals(served("Green.png"), saved("Green.png"));
		assertEquals("[2, 下载完成：0个文件]", download(true, null).toString());

		// Without a local config the download fails, and it must not leave a skinconfig.xml
		// behind.
		assertTrue(new File(app.getFilesDir(), "skinconfig.xml").delete());
		assertEquals("[2, 下载失败]", download(true, null).toString());
		assertFalse(new File(app.getFilesDir(), "skinconfig.xml").exists());
	}
}
