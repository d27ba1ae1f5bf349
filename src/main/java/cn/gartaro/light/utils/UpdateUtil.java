/*
 * Offers an app update. It shows a non-cancelable dialog with the version description, and when
 * the user confirms it enqueues the APK at the given URL with DownloadManager, saving it as
 * Light.apk in the public Downloads folder. A receiver listens for that download's completion,
 * finds the saved file, and rejects it unless its signing certificates match the installed app's.
 * It then hands the file to AutoInstall, first asking for install permission on Android O and
 * later if that permission is missing. The context must be a BaseActivity, because it is cast to
 * Activity and BaseActivity and given the receiver.
 */
package cn.gartaro.light.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.gartaro.light.R;
import cn.gartaro.light.activities.BaseActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateUtil {

    private Context context;
    private String ApKURL;
    private String  version_description;

    public UpdateUtil(Context context, String apKURL, String  version_description) {
        this.context = context;
        this.ApKURL = apKURL;
        this.version_description =  version_description;
    }

    //获取当前版本名称
    public String getVersionName() throws Exception {
        //获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        //getPackageName()是你当前类的包名
        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        // Any failure of the package lookup escapes as the declared Exception.
        return packInfo.versionName;
    }

    //显示软件更新的对话框
    public void showUpdateDialog() {

        final AlertDialog builder = new AlertDialog.Builder(context).create();
        // The dialog is shown before its window content is replaced, because AlertDialog installs
        // its own layout when first shown and would overwrite an earlier setContentView.
        builder.show();

        builder.getWindow().setContentView(R.layout.dialog_update);
        builder.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display dis = wm.getDefaultDisplay();
        WindowManager.LayoutParams lp = builder.getWindow().getAttributes();
        // The dialog is 85% of the display width: a 1080 px display gives (int) 918.0 = 918 px.
        lp.width = (int) (dis.getWidth() * 0.85);
        builder.getWindow().setAttributes(lp);
        TextView mTvUpdateMessage  =(TextView) builder.getWindow().findViewById(R.id.mTvUpdateMessage);
         mTvUpdateMessage.setText(version_description);
        // Because the dialog is not cancelable, the back key and outside taps do nothing, so only
        // the two buttons close it.
        builder.setCancelable(false);

        TextView mTvUpdateNow =  (TextView) builder.getWindow().findViewById(R.id.mTvUpdateNow);
        mTvUpdateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download starts only when external storage is mounted, since the target lies
                // in the public Downloads folder. Otherwise the dialog stays open so the user can
                // try again.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                    Toast.makeText(context, "正在开始下载", Toast.LENGTH_SHORT).show();
                    downloadDialog();
                    builder.dismiss();
                }else{
                    Toast.makeText(context, "SD卡不可用，请插入SD卡", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView tvLater =  (TextView) builder.getWindow().findViewById(R.id.mTvLater);
        tvLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
    }

    /**
     * Holds the id returned by enqueue. The receiver compares each completion broadcast against
     * it, because a broadcast may concern another download.
     */
    long myDownloadReference;
    DownloadManager downloadManager;

    BroadcastReceiver mReceiver=null;

    public  void  downloadDialog(){

        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(ApKURL);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("Light");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"Light.apk");

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/vnd.android.package-archive");
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);

        // enqueue returns at once and downloads in the background, so only the receiver registered
        // below learns when the download ends.
        myDownloadReference = downloadManager.enqueue(request);
        // set up a broadcast receiver that listens for the download complete action.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // If the extra is missing the value is -1, and queryDownloadedApk treats -1 as no
                // download.
                long doneDlId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (myDownloadReference == doneDlId) {   //是非同一任务id不同作用

                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){

                        File Apkfile = queryDownloadedApk(context,doneDlId);
                        // The file is installed only if its set of certificates equals the running
                        // app's set. Otherwise the user is told that verification failed.
                        if (!hasSameSignature(context, Apkfile)) {
                            Toast.makeText(context, "安装包校验失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        AutoInstall.setApkFile(Apkfile);
                        // canRequestPackageInstalls exists only from Android O, hence the version
                        // check. Without the grant, a permission request with code 200 is made,
                        // and the file has already been set on AutoInstall beforehand.
                        boolean hasInstallPermission = context.getPackageManager().canRequestPackageInstalls();

                        if (hasInstallPermission) {
                            AutoInstall.install(context);
                        } else {

                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},
                                    200);

                        }
                    }else{
                        File Apkfile = queryDownloadedApk(context, doneDlId);
                        if (!hasSameSignature(context, Apkfile)) {
                            Toast.makeText(context, "安装包校验失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        AutoInstall.setApkFile(Apkfile);
                        AutoInstall.install(context);
                    }
                }
            }
        };
        // A new receiver is registered on each call, and it is also passed to the BaseActivity
        // through setReceiver.
        context.registerReceiver(mReceiver, filter);
        ((BaseActivity) context).setReceiver(mReceiver);
    }

    /**
     * Compares certificates as HashSets, so order and duplicates don't matter. A null file, an
     * unreadable archive, an archive without signatures, or a failed lookup of the installed
     * package all return false.
     */
    private static boolean hasSameSignature(Context context, File apkFile) {
        if (apkFile == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Looks up the download by id, limited to successful downloads, and turns its local file URI
     * into a File. It returns null for id -1, for a download that is unfinished or failed, and for
     * a null or empty URI.
     */
    public static File queryDownloadedApk(Context context, long downloadId) {
        File targetApkFile = null;
        DownloadManager downloader = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadId != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);  /*查询下载情况*/

            Cursor cur = downloader.query(query);
            if (cur != null) {
                 if (cur.moveToFirst()) {
                    String uriString = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));  /*下载内容保存在哪个地址*/
                    if (uriString != null && !uriString.equals("")) {
                        targetApkFile = new File(Uri.parse(uriString).getPath());
                     }
                }
                // The cursor is closed whether or not a row was found.
                cur.close();
            }
        }
        return targetApkFile;
    }
}
