/*
 * Application class that keeps its application context in a static field for getAppContext. In
 * onCreate it also creates a handler that shows a short toast for a string resource. createFile
 * resolves a path under external storage, making missing parent directories or emptying an
 * existing file. When storage is not mounted, createFile posts the toast message and throws. Both
 * the handler and the static context exist only once onCreate has run, so createFile and
 * getAppContext depend on it.
 */
package net.pellevan;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.normetix.widgets.PelleVanToast;

import java.io.File;
import java.io.IOException;

import net.pellevan.phone.base.util.BaseApplication;

public class PelleVanApplication extends BaseApplication {

	private static Context  context;
	
	//信息处理
	private Handler handler;
	/**
	 * Handles only what 1, where arg1 holds a string resource id, and ignores any other code.
	 */
	private class AppHandler extends Handler {
		
		PelleVanApplication app;
		
		public AppHandler(PelleVanApplication ctx) {
			app = ctx;
		}

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {

			case 1:
				PelleVanToast.makeToast(app, app.getString(msg.arg1),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			
		}
		
		
		
	}

	/**
	 * path is relative to the external storage root. For "a/b.txt", "<root>/a/" is made if absent,
	 * but b.txt itself is not created. An existing regular file is always deleted and recreated
	 * empty, even when override is false.
	 */
	public File createFile(String path, boolean override) throws IOException {

		File file = null;
		final String status = Environment.getExternalStorageState();
		// 判断SDCard 不存在并只读
		if (!Environment.MEDIA_MOUNTED.equals(status)) {

			// The toast is queued before the throw, so the user is told even though the caller
			// only gets the exception.
			android.os.Message msg = handler.obtainMessage();
			msg.what = 1;

			msg.arg1 = R.string.sdcard_error_prompt;
			handler.sendMessage(msg);
			// 抛出 异常
			throw new IOException(
					"No sdcard or unusable,please try again!");
		}
		
		String baseDir = Environment.getExternalStorageDirectory().getPath();
		String absPath = baseDir + "/" + path;
		file = new File(absPath);
		
		if (!file.exists()) {
			int endIndex = absPath.lastIndexOf('/');
			if (endIndex != -1) {
				String dirPath = absPath.substring(0, endIndex + 1);
				File dir = new File(dirPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
		} else {
			if (override || file.isFile()) {
				file.delete();
				file.createNewFile();
			}
		}
		return file;
	}
	
	/*
	 * 初始化上下文
	 * 系统配置初始化
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Stored statically so code without a Context can reach the application context through
		// getAppContext.
		context = getApplicationContext();
		handler =  new AppHandler(this);
		
	}

	public static Context getAppContext() {
	return 	context;
		
	}
	
	
}
