/*
 * Resolves the current skin from the key "skin" in PelleVanSharePrefs, where "default" names the
 * built-in look, and applies it to one activity. The constructor reads the name. loadSkin then
 * builds a SkinResources over the activity's base assets; for any other skin it also attaches that
 * package's resources, installs a SkinFactory and registers a package-removal receiver. reload
 * sets the window background and keeps its ConstantState in a static shared by all engines, so
 * later activities get fresh drawables from it. Every call into the activity passes through
 * WeakSkinListener.
 */
package net.pellevan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;

import com.normetix.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;

import net.pellevan.graphics.GifDrawable;

public class SkinEngine {
    private static final String THIS_FILE = "SkinEngine";
    
    private WeakSkinListener listener;
    private String prefSkin;
    private PackageRemovedReceiver packageRemovedReceiver;
    private SkinResources resources;

    /**
     * -1 means not yet measured; isHdpi fills both once per process and reuses them.
     */
    private static int displayHeight = -1;
    private static int displayWidth = -1;

    /**
     * Shared by every engine; WeakSkinListener.startNewActivity clears it so the relaunched
     * activity's reload fetches the drawable again.
     */
    private static Drawable.ConstantState drawableConstantState = null;

    public interface SkinListener {
        Activity getSkinActivity();
        boolean hasBackground();
        void setBackground(Drawable d);
        void startNewActivity();
        void setLayoutInflaterFactory(LayoutInflater.Factory factory);
        void unRegisterBroadcastReceiver(BroadcastReceiver receiver);
        void registerBroadcastReceiver(BroadcastReceiver receiver,
                IntentFilter filter);
    }

    /**
     * Holds the listener weakly; each method returns null or false, or does nothing, when there is
     * no reference or the referent was collected.
     */
    public static class WeakSkinListener implements SkinListener {
        private Reference<SkinListener> reference;        
        /**
         * Leaves reference null, so every call is a no-op.
         */
        public WeakSkinListener(){};
        public WeakSkinListener(SkinListener listener){
            reference = new WeakReference<SkinListener>(listener);
        };
        public void startNewActivity() {
            if (reference == null) return;
            SkinListener listener = reference.get();
            if (listener == null) return;
            listener.startNewActivity();
            // Cleared only after a live listener was restarted.
            drawableConstantState = null;
        }
        @Override
        public Activity getSkinActivity() {
            if (reference == null) return null;
            SkinListener listener = reference.get();
            if (listener == null) return null;
            return listener.getSkinActivity();
        }
        @Override
        public boolean hasBackground() {
            if (reference == null) return false;
            SkinListener listener = reference.get();
            if (listener == null) return false;
            return listener.hasBackground();
        }
        @Override
        public void setBackground(Drawable drawable) {
            if (reference == null) return;
            SkinListener listener = reference.get();
            if (listener == null) return;
            listener.setBackground(drawable);
        }
        @Override
        public void setLayoutInflaterFactory(LayoutInflater.Factory factory) {
            if (reference == null) return;
            SkinListener listener = reference.get();
            if (listener == null) return;
            listener.setLayoutInflaterFactory(factory);
        }
        @Override
        public void unRegisterBroadcastReceiver(
                BroadcastReceiver receiver) {
            if (reference == null) return;
            SkinListener listener = reference.get();
            if (listener == null) return;
            listener.unRegisterBroadcastReceiver(receiver);            
        }
        @Override
        public void registerBroadcastReceiver(
                BroadcastReceiver receiver,
                IntentFilter filter) {
            if (reference == null) return;
            SkinListener listener = reference.get();
            if (listener == null) return;
            listener.registerBroadcastReceiver(receiver, filter);            
        }
        protected void finalize() throws Throwable { 
            super.finalize();
        }
    };

    private int getDensity(DisplayMetrics dm){
        // 160 is the value returned if the densityDpi field cannot be read by reflection.
        int density = 160;

        try {
            // Fills dm again from the default display before densityDpi is read from it.
            listener.getSkinActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            Class<?> c = Class.forName("android.util.DisplayMetrics");
            Field field = c.getField("densityDpi");
            density = (Integer) field.get(dm);
            return density;
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (NoSuchFieldException e) {
        } catch (SecurityException e) {
        } catch (ClassNotFoundException e) {
        }
        return density;
    }

    /**
     * Crops and scales bitmap to the screen size and writes it as a JPEG to bgPath.
     */
    private void createBitmap(Bitmap bitmap, String bgPath){
        DisplayMetrics dm = new DisplayMetrics();
        listener.getSkinActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int densityDpi = getDensity(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        int picWidth = bitmap.getWidth();
        int picHeight = bitmap.getHeight();

        // Both axes scale by 160/densityDpi; for example, 240 dpi gives about 0.667.
        float scaleWidth = 160f / densityDpi;
        float scaleHeight = 160f / densityDpi;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // Worked case: a 480x800 px screen at 240 dpi with a 1000x1000 picture gives cutWidth 720
        // and cutLength 280, so the crop keeps the rightmost 720 columns. Height 1200 is clamped
        // to 1000, and the 0.667 scale brings 720 back to 480.
        int cutWidth = width * densityDpi / 160;
        int cutLength = picWidth - cutWidth;
        // A picture narrower than the scaled screen starts its crop at x 0.
        if (cutLength < 0) {
            cutLength = 0;
        }
        width = width * densityDpi / 160;
        if (width > picWidth) {
            width = picWidth;
        }
        height = height * densityDpi / 160;
        if (height > picHeight) {
            height = picHeight;
        }
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, cutLength, 0, width,
                height, matrix, true);

        // The file is created if absent and overwritten with a quality-100 JPEG; IOExceptions are
        // swallowed, so the caller gets no sign of failure.
        try {
            File file = new File(bgPath);
            try {
                if (!file.exists())
                    file.createNewFile();
            } catch (FileNotFoundException e1) {
                return;
            }
            FileOutputStream out = new FileOutputStream(bgPath);
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            // newBitmap is recycled after writing and must not be drawn again.
            newBitmap.recycle();
        } catch (IOException e) {

        };
    }

    /**
     * Returns null for every skin but default; for default, isHdpi picks the hdpi variant.
     */
    private Drawable getDrawable(){
        Drawable drawable = null;
        Log.d(THIS_FILE, "getDrawable");
        if (isDefaultSkin()) {
            if (isHdpi()) {
                drawable = listener.getSkinActivity().getResources().getDrawable(
                        R.drawable.default_bg_hdpi);
            }else{
                drawable = listener.getSkinActivity().getResources().getDrawable(
                        R.drawable.default_bg);                
            }
        }
        return drawable;
    }

    /**
     * Persists default and updates prefSkin, so isDefaultSkin and getDrawable follow at once.
     */
    private void setDefaultSkin(){
        SharedPreferences prefs = listener.getSkinActivity().getSharedPreferences("PelleVanSharePrefs",
                Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("skin", "default");
        editor.commit();
        prefSkin = "default";
    }

    public void loadSkin(){
        // Each call replaces resources with a new SkinResources, dropping any extra resources set
        // by an earlier call.
        resources = new SkinResources();
        if (prefSkin.equals("default")) {
            // The default skin gets only its background; no factory or receiver is installed.
            reload(false);
        }else{
            if(resources == null){
                SharedPreferences prefs = listener.getSkinActivity().getSharedPreferences("PelleVanSharePrefs",
                        Context.MODE_PRIVATE);
                
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("skin", "default");
                editor.commit();
            }else{
                try {
                    SkinFactory skinfactory = new SkinFactory(prefSkin);
                    listener.setLayoutInflaterFactory(skinfactory);
                    
                    PackageManager pm = listener.getSkinActivity().getPackageManager();
                    // Throws NameNotFoundException when the skin package is not installed, which
                    // sends control to setDefaultSkin below.
                    Resources extraRes = pm.getResourcesForApplication(prefSkin);
                    resources.setExtraResources(extraRes);
                    Log.d(THIS_FILE, "Load resources success");
                    reload(false);
                    // removePackage unregisters only when this field is set, so it is non-null
                    // only after a skin package loaded here.
                    packageRemovedReceiver = new PackageRemovedReceiver(this);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                    filter.addDataScheme("package");
                    listener.registerBroadcastReceiver(packageRemovedReceiver, filter);
                    // SkinActivity installs a factory only when none is set, so this repeat leaves
                    // the one from the first call.
                    listener.setLayoutInflaterFactory(skinfactory);
                } catch (PackageManager.NameNotFoundException e) {
                    setDefaultSkin();
                }
            }
        }
    }


    /**
     * Registered in loadSkin for ACTION_PACKAGE_REMOVED with the package data scheme; it keeps the
     * engine that created it.
     */
    class PackageRemovedReceiver extends BroadcastReceiver{

        private SkinEngine engine;

        public PackageRemovedReceiver(SkinEngine engine){
            this.engine = engine;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * commit writes synchronously before the restart, so the new activity's engine constructor
     * reads pkgName.
     */
    public void setPrefSkin(String pkgName){
        SharedPreferences prefs = listener.getSkinActivity().getSharedPreferences("PelleVanSharePrefs",
                Context.MODE_PRIVATE);
        
        SharedPreferences.Editor e= prefs.edit();
        e.putString("skin", pkgName);
        e.putBoolean("skin_changed", true);
        e.commit();
        listener.startNewActivity();
    }

    /**
     * With forceReload false and nothing cached, fetches the drawable, caches its ConstantState
     * and sets it, then sets a second drawable made from that state. With a cache present, it only
     * sets a new drawable from the state. With forceReload true, it fetches and sets once and
     * skips the constant-state step.
     */
    public void reload(boolean forceReload){
        Drawable drawable = null;
        // Errors such as OutOfMemoryError raised in this block are caught and dropped, leaving the
        // background as it was.
        try{
            if(listener.hasBackground()){
                if(drawableConstantState == null || forceReload){

                    drawable = getDrawable();
                    // A non-default skin has no background here: the window keeps its own.
                    if (drawable == null) {
                        return;
                    }
                    drawableConstantState = drawable.getConstantState();

                    listener.setBackground(drawable);
                }
                if(!forceReload){
                    drawable = drawableConstantState.newDrawable();
                    listener.setBackground(drawable);
                }
            }
            if(drawable != null){
                // Detaches the callback of the last drawable given to the window.
                drawable.setCallback(null);
            }

        }catch(Error e){};
    }

    protected boolean isHdpi(){
        if(displayHeight < 0 || displayWidth < 0){
            Display display = listener.getSkinActivity().getWindowManager().getDefaultDisplay();
            displayHeight = display.getHeight();
            displayWidth = display.getWidth();
        }
        // Either side above 500 px counts: 480x854 gives true, 320x480 gives false.
        return displayHeight > 500 || displayWidth > 500;
    }

    private int getOrientation(){
        return listener.getSkinActivity().getResources().getConfiguration().orientation;
    }

    public void removePackage() {
        if (packageRemovedReceiver != null) {
            // Cleared only after unregistering, so a default-skin engine, which has no receiver,
            // keeps its listener.
            listener.unRegisterBroadcastReceiver(packageRemovedReceiver);
            listener = null;
        }
    }

    protected boolean isDefaultSkin() {
        // Compared on the constant side, so a null prefSkin gives false.
        return "default".equals(getPrefSkin());
    }

    public String getPrefSkin(){
        return prefSkin;
    }

    public void apply(){
        SharedPreferences prefs = listener.getSkinActivity().getSharedPreferences("PelleVanSharePrefs",
                Context.MODE_PRIVATE);
        
        String savedSkin = prefs.getString("skin", "default");
        String pref = getPrefSkin();
        // Restarts only when the stored skin differs from the one this engine was built with.
        if (!savedSkin.equals(pref))
            listener.startNewActivity();
    }

    /**
     * Reads the skin name at once, so a later change in preferences reaches an activity only
     * through a new engine.
     */
    public SkinEngine(WeakSkinListener listener){
        this.listener = listener;

        SharedPreferences prefs = listener.getSkinActivity().getSharedPreferences("PelleVanSharePrefs",
                Context.MODE_PRIVATE);
        prefSkin = prefs.getString("skin", "default");
        
        Log.d(THIS_FILE,"Prefs skin " + prefSkin);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public Resources getSkinResources() {
        // null until loadSkin runs.
        return resources;
    }

    public Context getSkinContext() {
        try {
            SharedPreferences prefs = listener.getSkinActivity().getSharedPreferences("PelleVanSharePrefs",
                    Context.MODE_PRIVATE);
            String skin = prefs.getString("skin", "default");
            
            // Context of the installed skin package; if no package has that name, the activity
            // itself is returned.
            return listener.getSkinActivity().createPackageContext(skin, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return listener.getSkinActivity();
    }

    /**
     * Built over the base context's assets, metrics and configuration, so any lookup it does not
     * override resolves in the app itself; extraResources holds the skin package's resources.
     */
    private class SkinResources extends Resources {
        private Resources sysResources = null;
        private Resources extraResources = null;
        private HashMap drawables;

        public SkinResources() {
            super(listener.getSkinActivity().getBaseContext().getResources().getAssets(), listener
                    .getSkinActivity().getBaseContext().getResources().getDisplayMetrics(), listener
                    .getSkinActivity().getBaseContext().getResources().getConfiguration());
            sysResources = listener.getSkinActivity().getBaseContext().getResources();
            drawables = new HashMap();
        }
        
        public void setExtraResources(Resources res) {
            this.extraResources = res;
        }

        public Drawable getDrawable(int id) throws NotFoundException {
            // Only ids present in drawables take the special path, and all others go to the base
            // lookup. Cached entries are WeakReferences, so a drawable read from them can be null
            // once collected.
            if (drawables.containsKey(id)) {
                GifDrawable gifDrawable = (GifDrawable)((WeakReference)drawables.get(id)).get();
                // The id is read as a string from the skin package's resources, so extraResources
                // must be set for such ids.
                String colorName = extraResources.getString(id);
                int objectIndex = colorName.lastIndexOf('.');
                int typeIndex = colorName.lastIndexOf('.');
                if (objectIndex > 0 && typeIndex > objectIndex) {
                    String objectName = colorName.substring(objectIndex + 1,
                            typeIndex);
                    if(objectName.endsWith(".gif")){
                        gifDrawable = (GifDrawable)((WeakReference)drawables.get(id)).get();
                        return gifDrawable;
                    }else if(objectName.endsWith(".9")){
                        int len = objectName.length();
                        objectName = objectName.substring(0, len);
                    }

                    // The skin name goes in as the resource name and objectName as the package.
                    int resID = resources.getIdentifier(getPrefSkin(), "drawable",
                                            objectName);
                    if(resID > 0){
                        return (Drawable)((WeakReference)drawables.get(id)).get();
                    }
                } else {
                    return super.getDrawable(id);
                }
            }
            return super.getDrawable(id);
        }
    }
}
