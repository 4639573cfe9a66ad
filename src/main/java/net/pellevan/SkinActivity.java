/*
 * Base activity that takes its resources and window background from a skin chosen in shared
 * preferences. Each instance joins a static vector of live skin activities in onCreate and leaves
 * it in onDestroy. It owns a SkinEngine that reaches back to it only through a WeakSkinListener,
 * and once the engine exists getResources answers from it. Changing skin stores the package name
 * and restarts the activity with its saved state, while a configuration change replaces the engine
 * and forces a background reload.
 */
package net.pellevan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;

import java.util.Vector;

public class SkinActivity extends BaseActivity implements SkinEngine.SkinListener{

    private SkinEngine skinEngine;
    
    private static Vector skinVector;
    private boolean skinPending;
    
    private boolean hasbackground;

    private Configuration configuration;

    protected boolean initialized;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Added before super.onCreate, so the shared vector already lists this activity while the
        // base class sets up.
        addToSkinVector();
        super.onCreate(savedInstanceState);        
        skinEngine = new SkinEngine(new SkinEngine.WeakSkinListener(this));

        initialized = setTrue();
        hasbackground = hasBackground();
        skinEngine.loadSkin();
    }

    @Override
    protected void onDestroy() {
        if (skinVector != null && skinVector.contains(this)) {
            skinVector.remove(this);
            // The vector is dropped once the last activity leaves, so getSkinActivityVector can
            // return null; addToSkinVector rebuilds it.
            if (skinVector.size() <= 0) {
                skinVector = null;
            }
        }
        skinEngine.removePackage();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // initialized is false between onPause and onResume, and getIsInitialized reports it.
        initialized = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        initialized = true;
        setOrientation();
    }

    protected void setOrientation() {}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public boolean setTrue(){
        return true;
    }

    private void addToSkinVector(){
        if(skinVector == null){
            skinVector = new Vector();
        }
        skinVector.add(this);
    }


    public Context getSkinContext() {
        return skinEngine.getSkinContext();
    }
    
    public int getDisableResId(){
        Resources skinResources = getSkinContext().getResources();
        String pkgName = getSkinContext().getPackageName();
        // getIdentifier gives 0 when the skin package has no color named disable; the value
        // returned is a colour, not a resource id.
        int disableId = skinResources.getIdentifier("disable", "color", pkgName);
        
        if(disableId == 0){
            // getResources() is overridden below, so this lookup goes through the skin engine's
            // resources.
            disableId = getResources().getColor(R.color.disable);
        }else{
            disableId = skinResources.getColor(disableId);
        }
        return disableId;
    }

    public boolean getIsInitialized(){
        return initialized;
    }
    public static Vector getSkinActivityVector(){
        return skinVector;
    }

    private Configuration getConfiguration() {
        if (configuration == null) {
            configuration = getResources().getConfiguration();
        }
        return configuration;
    }

    public void setSkin(String pkgName){
        skinEngine.setPrefSkin(pkgName);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void finish() {
        super.finish();
    }

    public Resources getResources(){
        // Until onCreate assigns skinEngine, the platform resources are used; after that, whatever
        // the engine holds, which loadSkin sets.
        return skinEngine != null?skinEngine.getSkinResources():super.getResources();
    } 
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        configuration = newConfig;
        super.onConfigurationChanged(newConfig);
        // The old engine unregisters its receiver before it is replaced.
        skinEngine.removePackage();
        skinEngine = new SkinEngine(new SkinEngine.WeakSkinListener(this));
        skinEngine.loadSkin();
        // true makes the new engine fetch the background again instead of reusing the cached
        // constant state.
        skinEngine.reload(true);
    }

    public void startNewActivity() {
        Intent intent = new Intent(SkinActivity.this, getClass());
        Bundle bund = new Bundle();
        // The state goes into the intent extras so the relaunched instance of the same class
        // receives it.
        onSaveInstanceState(bund);
        intent.putExtras(bund);
        finish();
        startActivity(intent);
    }

    // SkinListener implementation
    @Override
    public Activity getSkinActivity() {
        return this;
    }

    @Override
    public boolean hasBackground() {
        return true;
    }

    @Override
    public void setBackground(Drawable drawable) {
        getWindow().setBackgroundDrawable(drawable);
    }

    @Override
    public void setLayoutInflaterFactory(LayoutInflater.Factory factory) {
        // LayoutInflater accepts a factory only once and throws if one is set again, so an
        // existing factory is kept.
        if (getLayoutInflater().getFactory() == null) {
            getLayoutInflater().setFactory(factory);
        }
    }

    @Override
    public void unRegisterBroadcastReceiver(BroadcastReceiver receiver) {
        unregisterReceiver(receiver);
    }

    @Override
    public void registerBroadcastReceiver(BroadcastReceiver receiver,
            IntentFilter filter) {
        registerReceiver(receiver, filter);
    }    
}
