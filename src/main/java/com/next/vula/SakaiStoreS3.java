/*
 * Shrinks an image file to a JPEG at most 600 pixels wide and uploads that copy through the
 * GlobalManager, returning the key it gives back. compressFile writes the copy beside the
 * original; uploadFile uploads it and then deletes only that copy.
 */
package com.next.vula;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class SakaiStoreS3 {

    private GlobalManager globalManager;
    private final int imageScale = 600;
    private final int imageQuality = 90;

    public SakaiStoreS3(GlobalManager globalManager) {
        this.globalManager = globalManager;
    }

    public File compressFile(File file) {
        String uid = UUID.randomUUID().toString().trim();
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        double width = bitmap.getWidth();
        double height = bitmap.getHeight();

        // Only wider images are scaled, keeping the aspect ratio: 1200 by 900 gives ratio 0.75 and
        // a 600 by 450 result; narrower images keep their size.
        if (width > imageScale) {

            double ratioHl = height / width;

            bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    imageScale, (int) (ratioHl * imageScale), true);

        }

        try {
            // The random UUID prefix keeps the copy from overwriting the original or an earlier
            // copy in the same folder.
            File outFile = new File(file.getParent(), uid + "-" + file.getName());
            outFile.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, bos);
            byte[] bitmapdata = bos.toByteArray();

            FileOutputStream fos = new FileOutputStream(outFile);
            try {
                fos.write(bitmapdata);
            } finally {
                fos.close();
            }

            return outFile;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when writing throws; the error is printed and null returned.
        return null;
    }

    /**
     * Returns null if compression or the upload throws; the copy is deleted only after
     * uploadS3File returns.
     */
    public String uploadFile(File file) {

        try {
            file = compressFile(file);
            if (file == null) return null;
            String key = globalManager.uploadS3File(file);
            file.delete();
            return key;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
