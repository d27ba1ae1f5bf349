package cn.gartaro.light.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Keeps the downloaded APK and hands it to the system package installer.
 */
public class AutoInstall {

    private static File mApkFile;

    public static void setApkFile(File apkFile) {
        mApkFile = apkFile;
    }

    /**
     * The file is shared through the app's FileProvider, so the installer gets a content URI with
     * read permission.
     */
    public static void install(Context context) {
        Uri uri = FileProvider.getUriForFile(context, "cn.gartaro.light.fileprovider", mApkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
