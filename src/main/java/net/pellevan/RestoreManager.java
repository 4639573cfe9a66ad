/*
 * Keeps the last non-null Bundle passed to tryRestore in one eagerly created instance. Bundles
 * from SplashActivity are never kept, and nothing is kept unless UICore.isSetPellevan() holds;
 * flag records that such a call happened.
 */
package net.pellevan;

import android.app.Activity;
import android.os.Bundle;

public class RestoreManager {

    private static RestoreManager instance = new RestoreManager();

    private boolean flag;
    private Bundle bundle;

    public static RestoreManager getInstance(){
        if(null == instance){
            instance = new RestoreManager();
        }
        return instance;
    }

    private void saveBundle(Activity pActivity, Bundle pBundle){
        if(pActivity instanceof SplashActivity){
            return;
        }
        // A null bundle leaves the earlier saved one in place.
        if(pBundle != null){
            bundle = pBundle;
        }
    }

    /**
     * Always returns true; the bundle is saved and flag set only when UICore.isSetPellevan() holds.
     */
    public boolean tryRestore(Activity pActivity, Bundle pBundle){
        if(isSetPellevan()){
            saveBundle(pActivity, pBundle);
            flag = true;
        }
        return true;
    }

    private boolean isSetPellevan(){
        return UICore.isSetPellevan();
    }
}
