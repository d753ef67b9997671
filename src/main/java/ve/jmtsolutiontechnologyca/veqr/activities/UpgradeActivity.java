/*
 * Shows an upgrade prompt and, on button press, opens a store listing for this package or
 * downloads the APK itself. onCreate fixes the APK destination path before building the layout.
 * The button tries three store URI schemes and falls back to a storage-permission check and direct
 * download only when none resolves. The download registers a receiver for download-complete
 * broadcasts; when it fires, the receiver unregisters itself, checks that the file exists and
 * carries this app's package name and signer set, then installs silently or hands the file to the
 * system installer. receiverRegistered is shared with onDestroy so the receiver is unregistered at
 * most once.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.AccountManager;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

public class UpgradeActivity extends AppCompatActivity {

    /**
     * Reads nothing from the broadcast intent; it acts only on whatever file is at apkPath when a
     * download-complete broadcast arrives.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Unregistering first means later completion broadcasts no longer reach this
                // receiver, and onDestroy then sees receiverRegistered as false.
                unregisterDownloadReceiver();
                Intent getFile = new Intent(Intent.ACTION_VIEW);
                File f = new File(apkPath);
                // A missing file or one failing the signature check ends with the failure toast
                // and no install attempt.
                if (!f.exists() || !isSignedLikeThisApp(f)) {
                    Toast.makeText(UpgradeActivity.this, getString(R.string.download_update_fail), Toast.LENGTH_SHORT).show();
                } else {
                    // When silent install is reported as supported, the path goes to
                    // AccountManager and no installer activity is started.
                    if (AccountManager.isSilentInstallSupported()) {
                        AccountManager.installSilently(apkPath);
                    } else {
                        Uri apkUri;

                        // Below N a file: Uri is passed. Later levels get a content Uri from the
                        // FileProvider whose authority must be the package name plus ".provider".
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)

                            apkUri = Uri.fromFile(f);
                        else
                            apkUri = FileProvider.getUriForFile(UpgradeActivity.this, getApplicationContext().getPackageName() + ".provider", f);

                        getFile.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        // GRANT_READ_URI_PERMISSION lets the installer open the FileProvider
                        // content Uri, which it could not read otherwise.
                        getFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getFile.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        startActivity(getFile);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(UpgradeActivity.this, getString(R.string.download_update_fail), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Set once in onCreate; startDownload and the receiver both rely on it being non-null.
     */
    private String apkPath;
    /**
     * Needed because unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean receiverRegistered;

    /**
     * Returns true only when the archive parses, declares this app's package name, and its signer
     * set equals the installed app's signer set. Sets are compared, so order is ignored. Example:
     * installed {A} and archive {A} gives true; archive {A, B} gives false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // getPackageArchiveInfo returns null for a file it cannot parse, such as a truncated
        // download.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName))
            return false;
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0)
                return false;
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The receiver is registered before enqueue so the completion broadcast cannot arrive before
     * anyone listens.
     */
    private void startDownload() {
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        receiverRegistered = true;
        // The resource text is joined directly to "veqr.apk", so it is expected to end in a path
        // separator.
        String downloadLink = getString(R.string.url_update_file) + "veqr".toLowerCase() + ".apk";
        DownloadManager.Request request;
        request = new DownloadManager.Request(Uri.parse(downloadLink));
        request.setTitle(getString(R.string.app_name));
        // DownloadManager writes straight to apkPath, the same path the receiver checks and
        // installs from.
        request.setDestinationUri(Uri.fromFile(new File(apkPath)));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        // Deleting an old file first means the file the receiver finds is the new download rather
        // than a leftover one.
        if (AppUtils.hasFile(apkPath))
            AppUtils.deleteFile(apkPath);
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // If getSystemService returns null nothing is enqueued, while the receiver stays
        // registered until onDestroy.
        if (dm != null) {
            dm.enqueue(request);
        }
    }

    /**
     * The path the download is written to and the receiver checks and installs from. Below API 30
     * it is the external storage root plus "/Download/veqr.apk". From 30 on it is the app's
     * external files directory plus "/Download/veqr.apk".
     */
    private void initApkPath() {
        apkPath = ((Build.VERSION.SDK_INT >= 30) ? veQrApp.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" : Environment.getExternalStorageDirectory() + "/Download/") + "veqr".toLowerCase() + ".apk";
    }

    /**
     * Only the update button carries behavior; the other views receive fixed texts, the version
     * name and a 50 dp white icon.
     */
    private void setupLayout() {
        setContentView(R.layout.update_activity);
        TextView tvVersionApp = findViewById(R.id.tvVersionApp);
        tvVersionApp.setText(getString(R.string.version) + " " + AppUtils.getVersionName(this));

        RelativeLayout button = findViewById(R.id.button_update);
        button.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Try the available app stores in turn; fall back to downloading the APK directly
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                // resolveActivity returns null when no installed app handles the scheme, and only
                // then is the next one tried. Example: a device with only the Samsung store skips
                // market and appmarket and opens samsungapps.
                if (intent.resolveActivity(getPackageManager()) == null) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("appmarket://details?id=" + getPackageName()));
                    if (intent.resolveActivity(getPackageManager()) == null) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + getPackageName()));
                        if (intent.resolveActivity(getPackageManager()) == null) {
                            // No store handles any scheme, so the APK is downloaded directly,
                            // gated by the storage permission.
                            checkStoragePermission();
                            return;
                        }
                    }
                }
                startActivity(intent);
            }
        });

        TextView welcome = findViewById(R.id.welcome);
        welcome.setText(R.string.upgrade_title);

        TextView info = findViewById(R.id.textView_info);
        info.setText(R.string.upgrade_message);

        TextView buttonText = findViewById(R.id.button_text);
        buttonText.setText(R.string.upgrade);

        ImageView logo = findViewById(R.id.imageView_carnet);
        IconDrawable iconDrawable = new IconDrawable(this);
        iconDrawable.setIcon(IconResources.Icon.ic_update);
        iconDrawable.setColor(getResources().getColor(R.color.white));
        iconDrawable.setSizeDp(50);
        logo.setImageDrawable(iconDrawable);
    }

    /**
     * Below API 29 WRITE_EXTERNAL_STORAGE must be granted before downloading; from 29 on the
     * download starts with no check. A request's answer arrives in onRequestPermissionsResult
     * under code 1235.
     */
    public void checkStoragePermission() {
        if (Build.VERSION.SDK_INT < 29) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1235);
                } else if (AppUtils.shouldShowRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    AppUtils.showMessage(this, getString(R.string.shouldShowRequestPermissionStorageFalse));
                else
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1235);
                // Runs whichever branch above was taken, including the one that only shows a
                // message.
                AppUtils.savePermissionRequested(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            } else {
                startDownload();
            }
        } else
            startDownload();

    }

    /**
     * Called by the receiver and by onDestroy; clearing the flag keeps onDestroy from
     * unregistering a second time.
     */
    public void unregisterDownloadReceiver() {
        unregisterReceiver(downloadReceiver);
        receiverRegistered = false;
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered)
            unregisterDownloadReceiver();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // apkPath is set before setupLayout so no click can reach startDownload with a null path.
        initApkPath();
        setupLayout();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1235 matches the code used in checkStoragePermission; an empty grantResults, as from an
        // interrupted request, counts as a denial.
        if (requestCode == 1235) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload();
            } else
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
        }
    }
}
