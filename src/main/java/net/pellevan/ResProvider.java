/*
 * Keeps a Resources handle set once through initInstance and turns bitmaps into ARGB_8888 copies
 * drawn through the shared static paint. setColorMatrix gives that paint a zero-saturation filter
 * and then calls addBitmaps. The decoded avatar is stored twice under key 0: as decoded in
 * avatarMap, and grayscale in convertedAvatarMap.
 */
package net.pellevan;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.util.HashMap;

public class ResProvider {

    private static ResProvider instance;
    static Paint paint;

    private static Resources resources;
    private HashMap<Integer, Bitmap> avatarMap;
    private HashMap<Integer, Bitmap> convertedAvatarMap;

    private boolean isLoaded;

    private static ResProvider getInstanceByResources(){
        return null;
    }

    /**
     * Only the first call builds the instance; later calls change nothing, even when they pass
     * other Resources.
     */
    public static void initInstance(Resources res){
        if(instance==null){
            instance = new ResProvider(res);
        }
    }

    private ResProvider(Resources res){
        resources = res;
    }

    public static Bitmap getBitmap(int headIndex){
        return null;
    }

    private void addBitmaps(){
        isLoaded = true;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.h001);
        avatarMap.put(0, bitmap);
        bitmap = convertBitmap(bitmap);
        convertedAvatarMap.put(0,bitmap);
    }

    // Draws a mutable copy of the bitmap onto a new ARGB_8888 bitmap using the shared paint
    public static Bitmap convertBitmap(Bitmap bitmap){
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap tmpBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Any exception while drawing is swallowed and tmpBmp is still returned, transparent but
        // the size of the source.
        try{
            Canvas canvas = new Canvas(tmpBmp);
            canvas.drawBitmap(bitmap,0,0, paint);
        }catch(Exception ex){

        }
        return tmpBmp;
    }

    private void setColorMatrix(){
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 strips colour, so bitmaps drawn through paint come out grayscale.
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorMatrixColorFilter);
        // Runs after the filter is set, so the converted copy that addBitmaps stores is grayscale.
        addBitmaps();
    }

}
