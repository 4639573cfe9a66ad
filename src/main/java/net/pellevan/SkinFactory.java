/*
 * LayoutInflater factory that always returns null from onCreateView, so the inflater creates every
 * view itself. While resources is unset, it asks the PackageManager for the resources of an
 * application named by the view tag and opens PelleVanSharePrefs, keeping neither result. A
 * missing package is ignored.
 */
package net.pellevan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class SkinFactory implements LayoutInflater.Factory{

    private Resources resources;
    private String skin = "";

    public SkinFactory(String skin){
        this.skin = skin;
    }

    private static String[] packageSring = { "android.widget.", "android.webkit.", "android.view." };

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        if(resources == null){
            try {
                PackageManager pm = context.getPackageManager();
                pm.getResourcesForApplication(name);
                context.getSharedPreferences("PelleVanSharePrefs",
                        Context.MODE_PRIVATE);
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return null;        
    }
}
