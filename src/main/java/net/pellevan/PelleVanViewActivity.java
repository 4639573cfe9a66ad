/*
 * Generic screen configured entirely by intent extras. A "title" resource id or a "titleStr"
 * string fills the top slot, with the string winning when both are set. "bodyViewID" is inflated
 * as the body, and a back panel that finishes the activity forms the bottom. When "bodyStringID"
 * is 1, the body's contentText view shows the package's version name and code as HTML.
 */
package net.pellevan;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

public class PelleVanViewActivity extends PelleVanActivity
{
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The intent must carry extras, and a missing "title" reads as 0, which the check below skips.
    int titleId = getIntent().getExtras().getInt("title");

    String str = "";
    View titleView = null;
      
    if (titleId > 0) {
        str = getResources().getString(titleId);
    }
    
    String titleStr = getIntent().getExtras().getString("titleStr");
    if (titleStr != null) {
        str = titleStr;
    }
    
    // With no title text, titleView stays null and makeView hides the top slot.
    if (!str.equals("")) {
        titleView = makeSimpleTopTextTitleView(str);
    }
    
    
    // bodyViewID must name a layout, and for bodyStringID 1 that layout must contain contentText.
    int bodyViewId = getIntent().getExtras().getInt("bodyViewID");
    View frameView = makeView(-1, titleView, bodyViewId, null, -1, createBackPanel());
    int aboutId = getIntent().getExtras().getInt("bodyStringID");
    if(aboutId == 1) {
    	
    	String version = "";
    	String versionCode= "";
    	try {
			// If the package lookup fails, both strings stay empty and the text shows no version.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = info.versionName;
			versionCode = String.valueOf(info.versionCode);
		}  catch (PackageManager.NameNotFoundException e) {
		
			e.printStackTrace();
		}
    	
    	Spanned html = Html.fromHtml("<center><h5>PelleVan SIP Phone Version:" + version + " "+ versionCode + "</h5></center><br/>" +
    			"<p>WebSite:<a href='www.voiceapp.example'><b>www.voiceapp.example</a></a></p>" +
    			"<p>客服电话:5555</p>");
    	
    	TextView aboutText = (TextView) frameView.findViewById(R.id.contentText);
    	aboutText.setText(html);
    	
    }
    
    setContentView(frameView);
  }
  
  @Override
  public boolean hasBackground() {
  	return true;
  }
  
}
