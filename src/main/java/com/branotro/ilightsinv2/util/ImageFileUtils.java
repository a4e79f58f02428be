/*
 * Builds JPEG paths of the form <app external Pictures>/<parentDir>/<imageTag>.jpg, and reads EXIF
 * orientation so rotateBitmap can turn a decoded bitmap upright. The path helpers create at most
 * the parentDir folder and never the image file itself.
 */
package com.branotro.ilightsinv2.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class ImageFileUtils {

    /**
     * mkdir creates only one level, so a nested parentDir or a missing Pictures root gives null.
     * The returned File may not exist on disk yet.
     */
    public static File getOrCreatePictureFile(Context context, String parentDir, String imageTag){
        File fileRoot = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File parentName = new File(fileRoot+"/"+parentDir);
        if (parentName.exists()){
           return new File(fileRoot + "/" + parentDir+"/"+imageTag+".jpg");
        }
        return parentName.mkdir() ? new File(fileRoot + "/" + parentDir+"/"+imageTag+".jpg") : null;
    }

    /**
     * This behaves exactly like getOrCreatePictureFile, including creating the folder.
     */
    public static File getPictureFile(Context context, String parentDir, String imageTag){
        File fileRoot = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File parentName = new File(fileRoot+"/"+parentDir);
        if (parentName.exists()){
            return new File(fileRoot + "/" + parentDir+"/"+imageTag+".jpg");
        }
        return parentName.mkdir() ? new File(fileRoot + "/" + parentDir+"/"+imageTag+".jpg") : null;
    }

    public static String getPicturePath(Context context, String parentDir, String imageTag){
        // No folder is checked or created here. A null external directory makes the path begin
        // with "null".
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + parentDir+"/"+imageTag+".jpg";
    }

    public static int getExifRotation(String filePath){
        int rotate = 0;
        try  {
            // Only the three rotation tags map to an angle. Any other orientation, including
            // flipped ones, or a read failure leaves the result at 0.
            int orientation = new ExifInterface(filePath)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);

            // Now check the ExifInterface.TAG_ORIENTATION
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    public static Bitmap rotateBitmap(int rotationAngle, Bitmap bitmapSrc) {
        Matrix matrix = new Matrix();
        // Setting post rotate
        matrix.postRotate(rotationAngle);
        // A new bitmap is returned and the source is left as is. For 90 or 270 degrees the width
        // and height swap, and filtering smooths the resampled pixels.
        return Bitmap.createBitmap(bitmapSrc, 0, 0,bitmapSrc.getWidth(),bitmapSrc.getHeight(), matrix, true);
    }
}
