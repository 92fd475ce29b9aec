/*
 * Runs as an AsyncTask. onPreExecute shows a progress dialog that can't be cancelled,
 * doInBackground streams the HTTP body to the file and publishes percentages, and onProgressUpdate
 * moves the bar. onPostExecute dismisses the dialog, then either calls the listener or shows a
 * failure alert, all on the main thread.
 */
package com.dorvaro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads params[0] + params[1] into the app's folder on external storage, under the name
 * params[1]. The listener is called only when the whole file has arrived.
 */
public class FileDownloader extends AsyncTask<String, Integer, Boolean> {
    private final Activity activity;
    private final Interfaces.OnTaskCompleted listener;
    private ProgressDialog dialog;

    public FileDownloader(Activity activity, Interfaces.OnTaskCompleted listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Same dialog as FFmpegUtils.VideoConvert.
        dialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_LIGHT);
        dialog.setIndeterminate(false);
        dialog.setMax(100);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        dialog.setMessage("Downloading...");
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + activity.getPackageName() + "/files");
        // If the folder can't be made, the FileOutputStream below throws IOException, which ends
        // in a false result.
        folder.mkdirs();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0] + params[1]).openConnection();
            // Any status other than 200 fails before a file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // getContentLength gives -1 when the server sends no length, and progress is then
            // never published.
            long length = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(new File(folder, params[1]))) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (length > 0) {
                        // done is a long, so done * 100 can't overflow an int; 2,500,000 of
                        // 10,000,000 bytes gives 25.
                        publishProgress((int) (done * 100 / length));
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A connection that breaks mid-stream also lands here, leaving a partly written file
            // behind while the listener is not called.
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        dialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        dialog.dismiss();
        if (result) {
            listener.onTaskCompleted();
        } else {
            new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setTitle("Downloading...").setMessage("Failed!").setNegativeButton("Ok", null).show();
        }
    }
}
