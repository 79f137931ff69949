/*
 * Launched with an intent that carries a raw resource id and a text. onCreate shows the text, then
 * a background thread copies the resource into a fixed file in the app's files directory. It then
 * starts the package installer on a content URI from the app's FileProvider. The activity finishes
 * after handing over to the installer, or at once if the copy fails.
 */
package com.pririrex.libs.embedded_apk_installer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.RawRes;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an APK that the app carries as a raw resource into its files, then hands it to the
 * system's package installer; shows the given text meanwhile.
 */
public class ActivityEmbeddedApkInstaller extends Activity {

    private static final String EXTRA_RAW_ID_APK_FILE = "raw_id_apk_file";
    private static final String EXTRA_INSTALLING_TEXT = "installing_text";

    /**
     * onCreate reads back both extras; a missing resource id is read as 0.
     */
    public static void startToExtractAndInstallApkFile(Activity activity, @RawRes int rawIdApkFile, String installingText) {
        activity.startActivity(new Intent(activity, ActivityEmbeddedApkInstaller.class)
                .putExtra(EXTRA_RAW_ID_APK_FILE, rawIdApkFile)
                .putExtra(EXTRA_INSTALLING_TEXT, installingText));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra(EXTRA_INSTALLING_TEXT));
        setContentView(text);

        // Read on the main thread and captured as final, so the copying thread can use it.
        final int rawIdApkFile = getIntent().getIntExtra(EXTRA_RAW_ID_APK_FILE, 0);
        new Thread() {
            @Override
            public void run() {
                // Every run writes to the same file name, so each install overwrites the previous
                // copy.
                final File apk = new File(getFilesDir(), "embedded.apk");
                try (InputStream in = getResources().openRawResource(rawIdApkFile);
                     OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KiB chunks until read returns no more bytes. Try-with-resources
                    // closes both streams before the installer is started, so the file is
                    // complete.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // If the copy fails, the activity ends without launching the installer.
                    e.printStackTrace();
                    finish();
                    return;
                }
                // The authority is the package name plus a fixed suffix, which must match a
                // FileProvider the app declares. The read-grant flag lets the installer open the
                // content URI.
                startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE)
                        .setData(FileProvider.getUriForFile(ActivityEmbeddedApkInstaller.this,
                                getPackageName() + ".embedded_apk_installer", apk))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                finish();
            }
        }.start();
    }
}
