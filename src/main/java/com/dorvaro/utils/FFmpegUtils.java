/*
 * Copies an ffmpeg binary from the app's assets into its data directory and runs it to re-encode a
 * video, showing progress and the result in dialogs. initialize stores the activity and starts
 * InitFFMpegFile. runCommand later stores the conversion parameters in static fields and starts
 * VideoConvert, whose background step calls convertVideo. convertVideo parses ffmpeg's output into
 * percentages that flow through OnProgressUpdate to publishProgress and the dialog, and the
 * outcome reaches the caller's OnVideoCompressed listener. The tasks read shared static state, so
 * initialize must run before runCommand.
 */
package com.dorvaro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;

public class FFmpegUtils {

    private static String ffmpegPath;
    static Activity activity_;
    static ProgressDialog mProgress;
    /**
     * Length of the input in milliseconds, from getDuration, used as the denominator for progress
     * percentages; 0 suppresses progress updates.
     */
    static int	nDuration			= 0;
    private static String input_;
    private static String output_;
    private static String resolution_;
    private static String bitrate_;

    private static Interfaces.OnVideoCompressed listener_;
    /**
     * Standard input of the running ffmpeg process. It is set only while that process's output is
     * being read, and it is volatile so that quitRendering on another thread sees the current
     * value.
     */
    private static volatile BufferedWriter writer;

    static public void initialize(Activity activity) {
        activity_	= activity;
        // The binary lives at a fixed path inside the app's private data directory; convertVideo
        // later makes it executable.
        ffmpegPath	= "/data/data/" + activity_.getPackageName() + "/ffmpeg";

        // Initialize ffMpeg file
        showProgressDialog();
        // The dialog shown just before this is dismissed in InitFFMpegFile.onPostExecute.
        new InitFFMpegFile().execute();
    }

    /**
     * Resolution and bitrate may be null to leave out the -aspect and -vb options. The values go
     * into static fields that convertVideo reads, so a second call made before the first
     * conversion reads them replaces them.
     */
    public static void runCommand(String input, String output, String resolution, String bitrate, Interfaces.OnVideoCompressed listener) {
        listener_	= listener;
        input_ = input;
        output_ = output;
        resolution_ = resolution;
        bitrate_ = bitrate;

        // convert the video
        new VideoConvert().execute();
    }

    /**
     * Runs convertVideo off the UI thread behind a non-cancelable progress dialog, then reports
     * true or false to the listener.
     */
    static class VideoConvert extends AsyncTask<Void, Integer, Boolean> {
        ProgressDialog dialog;
        boolean		isOk	= true;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Convert the video while handling FFmpeg messages.
                convertVideo(new OnProgressUpdate() {
                    @Override
                    public void onUpdate(int progress, int duration) {
                        publishProgress(progress);
                    }
                });
            }
            catch (Throwable throwable) {
                throwable.printStackTrace();
                // convertVideo throws when ffmpeg can't be run or read, or produces no video.
                isOk	= false;
            }

            // Return success.
            return isOk;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Hide the progress bar.
            dialog.dismiss();

            if (isOk) {
                // Notify the listener that the conversion succeeded.
                if (listener_ != null)
                    listener_.onVideoCompressed(true);
            }
            else {
                showMessage("Converting...", "Failed!");
                if (listener_ != null)
                    listener_.onVideoCompressed(false);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(activity_, AlertDialog.THEME_HOLO_LIGHT);

            dialog.setIndeterminate(false);
            // The maximum of 100 matches the percentages that convertVideo computes.
            dialog.setMax(100);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
            dialog.setMessage("Converting...");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Update the progress bar.
            dialog.setProgress(values[0]);
            super.onProgressUpdate(values);
        }
    }

    static class InitFFMpegFile extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Copies the asset named ffmpeg to ffmpegPath. Returns 0 on success, 2 when the
                // file can't be found and 1 on any other I/O error. FileNotFoundException is a
                // subclass of IOException, so it must be caught first to get its own code.
                FileMover fm	= new FileMover(activity_.getAssets().open("ffmpeg"), ffmpegPath);
                fm.moveIt();
            }
            catch (FileNotFoundException exception) {
                return 2;
            }
            catch (IOException ioException) {
                return 1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            hideProgressDialog();
            // Code 1 shows an out-of-space dialog whose OK button also finishes the activity; code
            // 2 starts a fresh copy task.
            if (result != 0) {
                if (result == 1) {
                    // Create a dialog.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity_);
                    alertDialogBuilder
                            .setTitle("ERROR!")
                            .setMessage("You don't have enough free space on your device!")
                            .setCancelable(true)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // Close the dialog and the activity.
                                    dialog.dismiss();
                                    activity_.finish();
                                }});
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                else {
                    // Unexpected error. Let's try again.
                    new InitFFMpegFile().execute();
                }
            }
            super.onPostExecute(result);
        }
    }

    private static void showMessage(String title, String msg) {
        // A negative button with a null listener only closes the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity_, AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setTitle(title)
                .setMessage(msg).setNegativeButton("Ok", null).create();
        alertDialogBuilder.show();
    }

    /**
     * Returns the container's duration metadata in milliseconds. If that metadata is missing,
     * parseInt throws NumberFormatException. convertVideo calls this method outside its try block,
     * so the exception reaches VideoConvert and the conversion counts as failed.
     */
    public static int getDuration(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(videoPath);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // Returns 0 when the source cannot be opened. convertVideo then reports no progress.
                return 0;
            }

            String time = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            return Integer.parseInt(time);
        } finally {
            // release() declares IOException from API 29 on.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void convertVideo(OnProgressUpdate progressUpdate) {
        // chmod 755 makes the copied binary executable; waitFor ensures the mode is set before
        // ffmpeg starts.
        String[] cmd = { "/system/bin/chmod", "755", ffmpegPath };
        ProcessBuilder chmodBuilder = new ProcessBuilder(cmd);
        String waterMarkFileName = null;

        nDuration = getDuration(input_);

        try {
            Process chmodProcess = chmodBuilder.start();
            chmodProcess.waitFor();
            chmodProcess.destroy();

            ArrayList<String> commandList = new ArrayList<>();

            // The command is ffmpeg -i input -acodec aac -strict experimental -ac 2 -vcodec mpeg4
            // -preset ultrafast, then the optional -aspect and -vb options, then -y output. The -y
            // option overwrites an existing output file.
            commandList.add(ffmpegPath);
            commandList.add("-i");
            commandList.add(input_);
            commandList.add("-acodec");
            commandList.add("aac");
            commandList.add("-strict");
            commandList.add("experimental");
            commandList.add("-ac");
            commandList.add("2");
            commandList.add("-vcodec");
            commandList.add("mpeg4");
            commandList.add("-preset");
            commandList.add("ultrafast");
            if (resolution_ != null) {
                commandList.add("-aspect");
                commandList.add(resolution_);
            }
            if (bitrate_ != null) {
                commandList.add("-vb");
                commandList.add(bitrate_);
            }
            commandList.add("-y");
            commandList.add(output_);

            String[] cmdListArray = commandList.toArray(new String[commandList.size()]);
            ProcessBuilder ffmpegBuilder = new ProcessBuilder(cmdListArray);
            // Merging stderr into stdout lets one reader see ffmpeg's progress lines, which ffmpeg
            // writes to stderr, and keeps the process from stalling on an unread stream.
            Process process = ffmpegBuilder.redirectErrorStream(true).start();

            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

            StringBuilder retLog = new StringBuilder();
            retLog.append(cmdListArray);
            String line = bufferedreader.readLine();
            while (line != null) {
                retLog.append(line);
                retLog.append("\n");

                if(line.indexOf("time=") > 0){
                    // Takes the 11 characters after "time=", e.g. "00:01:30.50", which gives 0 h,
                    // 1 min and 30.5 s = 90500 ms. With nDuration 181000 the update is
                    // 90500*100/181000 = 50 percent. A line with fewer characters after "time"
                    // makes substring throw, which ends in a failed conversion.
                    String curTime = line.substring(line.indexOf("time") + 5, line.indexOf("time")+16);

                    String[] timeParts = curTime.split(":");
                    if (timeParts.length > 2 && nDuration > 0) {
                        float elapsedMs = (Float.parseFloat(timeParts[2]) * 1000) + (Float.parseFloat(timeParts[1]) * (60 * 1000)) + (Float.parseFloat(timeParts[0]) * (60 * 60 * 1000));

                        progressUpdate.onUpdate(Math.round(elapsedMs)*100/nDuration, nDuration);
                    }
                }
                line = bufferedreader.readLine();
            }
            // Clearing the writer once the output ends makes quitRendering do nothing for this
            // process.
            writer = null;
            int exitCode = process.waitFor();
            process.destroy();
            // Success needs both exit code 0 and at least one "frame=" line. Otherwise the
            // collected output plus the command list becomes the exception message.
            if(exitCode != 0 || !retLog.toString().contains("frame=")){
                retLog.append("Commands");
                retLog.append("\n");
                retLog.append(Arrays.toString(cmdListArray));
                throw new IOException(retLog.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Thrown on, so VideoConvert reports the failure.
            throw new RuntimeException(e);
        }

        if (!TextUtils.isEmpty(waterMarkFileName)) {
            try {
                File waterMarkFile = new File(waterMarkFileName);
                if (waterMarkFile.exists()) {
                    waterMarkFile.delete();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends "q" to ffmpeg's standard input, which tells ffmpeg to stop encoding. The volatile
     * field is copied to a local so that the null check and the write use the same stream. Does
     * nothing when no conversion is reading output.
     */
    public static void quitRendering() throws IOException {
        BufferedWriter running = writer;
        if (running != null) {
            running.write("q");
            running.flush();
        }
    }

    public static void showProgressDialog() {
        mProgress = new ProgressDialog(activity_, AlertDialog.THEME_HOLO_LIGHT);
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.show();
    }

    public static void hideProgressDialog() {
        // Nulling the field makes repeated calls harmless.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Helper class to copy the data of a given InputStream into a file.
     */
    public static class FileMover {
        InputStream inputStream;
        String destination;

        public FileMover(InputStream inputStream, String destinationPath) {
            super();
            this.inputStream = inputStream;
            this.destination = destinationPath;
        }

        /**
         * This method will move the new file into its destination. At the end
         * of the method, also on error, both streams are closed.
         *
         * @throws IOException
         *             Any problem that occurs will be thrown by this method
         */
        public void moveIt() throws IOException {
            // Creates the destination file, or truncates it if it exists, before copying.
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(this.destination)));
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    // read returns up to 1024 bytes, or a negative value at the end of the stream.
                    int read = this.inputStream.read(buffer);
                    if (read < 0) {
                        break;
                    } else {
                        out.write(buffer, 0, read);
                    }
                }
                out.flush();
            } finally {
                out.close();
                this.inputStream.close();
            }
        }
    }

    /**
     * percent is on the 0 to 100 scale of the progress dialog, and totalTime is the duration in
     * milliseconds.
     */
    public static interface OnProgressUpdate {
        public void onUpdate(int percent, int totalTime);
    }
}
