/*
 * Saves encoded image bytes as a file in a good folder under the public DCIM directory, then
 * broadcasts a media scan of it so the gallery shows it. When the permission check reports 0 it
 * asks for storage permission, but it does not wait for the answer before writing.
 */
package com.lanralor.tool;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GDPictureUtils {
    /**
     * Returns 1 on success, -1 when the bytes cannot be decoded or compression fails, 0 when the
     * folder cannot be created or an IOException occurs.
     */
    public static int saveImageToGallery(byte[] srcBytes, String basePicName) {
        //检查存储权限
        if (GDToolUtils.checkStoragePermission() == 0) {
            //请求权限
            GDToolUtils.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE;android.permission.READ_EXTERNAL_STORAGE", null);
        }

        //创建目标文件夹
        File appGalleryFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsoluteFile();
        // The result of this mkdir is ignored; if DCIM cannot be created, the next mkdir fails and
        // the method returns 0.
        if (!appGalleryFile.exists()) {
            appGalleryFile.mkdir();
        }
        appGalleryFile = new File(appGalleryFile.getAbsolutePath() + File.separator + "good");
        // A failed creation of the good folder returns 0 before any decoding happens.
        if (!appGalleryFile.exists()) {
            boolean ret = appGalleryFile.mkdir();
            if (!ret) {
                return 0;
            }
        }


        Bitmap bitmap = null;
        // JPEG is the default and stays for an empty name and for any extension other than jpg or
        // png.
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

        // A null srcBytes throws here; undecodable bytes give a null bitmap, which fails like a
        // failed compression.
        bitmap = BitmapFactory.decodeByteArray(srcBytes, 0, srcBytes.length);
        if (bitmap == null) {
            return -1;
        }
        // A null or empty name becomes the current time in milliseconds plus .jpg, which also
        // matches the JPEG default.
        if (TextUtils.isEmpty(basePicName)) {
            basePicName = System.currentTimeMillis() + ".jpg";
        } else {
            // Only the text after the last dot picks the format, and the match is case-sensitive.
            // So a.b.png gives PNG, while photo.PNG and x.png.bak stay JPEG. The name itself is
            // kept exactly as given.
            String[] split = basePicName.split("\\.");
            if (split.length > 0) {
                String flag = split[split.length - 1].trim();
                if ("jpg".equals(flag)) {
                    format = Bitmap.CompressFormat.JPEG;
                } else if ("png".equals(flag)) {
                    format = Bitmap.CompressFormat.PNG;
                }
            }
        }

        Log.d("GOOD321_GDToolUtils", String.format("保存路径：%s , 图片名：%s", appGalleryFile.getAbsolutePath(), basePicName));

        // 解析保存路径
        File saveFile = new File(appGalleryFile, basePicName);

        boolean isSuccess = false;
        // Opening the stream replaces any existing file of the same name, and 100 is the highest
        // quality setting.
        try (FileOutputStream fos = new FileOutputStream(saveFile)) {
            isSuccess = bitmap.compress(format, 100, fos);
            fos.flush();
            fos.close();
            if (isSuccess) {
                Log.d("GOOD321_GDToolUtils", "保存图片---->成功");
                // The media scan of the saved file makes it visible in the gallery.
                UnityPlayer.currentActivity.getApplication().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(saveFile.getPath()))));
                return 1;
            } else {
                Log.d("GOOD321_GDToolUtils", "保存图片---->失败");
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("GOOD321_GDToolUtils", "saveImageToGallery: 保存图片异常IOException");
        }
        // This is reached only after an IOException, such as a file that cannot be opened for
        // writing.
        return 0;
    }
}
