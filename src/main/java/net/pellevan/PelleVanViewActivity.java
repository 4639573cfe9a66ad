package net.pellevan;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

/**
 * Configured by extras, which must be present. "title" is a string resource id, and "titleStr"
 * wins over it. "bodyViewID" is the body layout, and "bodyStringID" 1 adds the about text.
 */
public class PelleVanViewActivity extends PelleVanActivity
{
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    int i = getIntent().getExtras().getInt("title");

    String str = "";
    View localView1 = null;
      
    if (i > 0) {
        str = getResources().getString(i);
    }
    
    String localString = getIntent().getExtras().getString("titleStr");
    if (localString != null) {
        str = localString;
    }
    
    if (!str.equals("")) {
        localView1 = makeSimpleTopTextTitleView(str);
    }
    
    
    int j = getIntent().getExtras().getInt("bodyViewID");
    View localView2 = null;
    // The top is the title view or nothing; the bottom is always the back panel.
    localView2 = makeView(-1, localView1, j, null, -1, createBackPanel());
    int aboutId = getIntent().getExtras().getInt("bodyStringID");
    // When bodyStringID is 1, the body layout must contain R.id.contentText.
    if(aboutId == 1) {
    	
    	String version = "";
    	String versionCode= "";
    	try {
			// If the lookup fails, version and versionCode stay empty.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = info.versionName;
			versionCode = String.valueOf(info.versionCode);
		}  catch (PackageManager.NameNotFoundException e) {
		
			e.printStackTrace();
		}
    	
    	Spanned html = Html.fromHtml("<center><h5>PelleVan SIP Phone Version:" + version + " "+ versionCode + "</h5></center><br/>" +
    			"<p>WebSite:<a href='www.voiceapp.example'><b>www.voiceapp.example</a></a></p>" +
    			"<p>客服电话:5555</p>");
    	
    	TextView aboutText = (TextView) localView2.findViewById(R.id.contentText);
    	aboutText.setText(html);
    	
    }
    
    setContentView(localView2);
  }
  
  @Override
  public boolean hasBackground() {
  	return true;
  }
  
}
