/*
 * Imports a source file into a destination folder on a background thread: zip files are unzipped,
 * 7z archives extracted, ECM files decoded and other files copied, each into destDir plus "/" plus
 * a base name. execute takes the source path and the destination directory as strings. extract
 * returns 0 on success and any other value on failure, and onPostExecute passes that on to the
 * Callback on the UI thread with the source path, zip flag and output path. A static running flag
 * is set when a task starts and cleared when it finishes, and all instances share it.
 */
package com.cyderel.retrobox.files;

import android.os.AsyncTask;

import com.cyderel.retrobox.utility.FileUtils;

import java.io.File;

public class FileCopyTask extends AsyncTask {

    private final String tag = this.getClass().getSimpleName();
    private Callback listener = null;

    public interface Callback {
        void onSuccess(String sourcePath, boolean isZip, String outputPath);

        void onFailure();

    }

    /**
     * Each task keeps its own paths for its callback.
     */
    private String sourcePath;
    /**
     * Kept as fields so notifyResult can report them after the background work ends.
     */
    private boolean sourceIsZip;
    private String destPath;
    /**
     * Static, so it belongs to every FileCopyTask: any task that finishes clears it, even while
     * another is still running.
     */
    private static boolean running;

    public FileCopyTask(Callback callback) {
        listener = callback;
    }

    @Override
    public void onPreExecute() {
        running = true;
    }

    @Override
    public Object doInBackground(final Object[] parameters) {
        return extract((String) parameters[0], (String) parameters[1]);
    }

    @Override
    public void onPostExecute(final Object result) {
        notifyResult((Integer) result);
    }

    /**
     * params[0] is the source file and params[1] the destination directory. The output location is
     * destDir + "/" + the base name from FileUtils.removeExtension.
     */
    public Integer extract(final String... params) {

        // set parameter
        sourcePath = params[0];

        // A null source fails with code 1 before anything is written to disk.
        if (sourcePath == null) {
            return Integer.valueOf(1);
        }
        String destDir = params[1];
        String extractBasename = FileUtils.removeExtension(new File(sourcePath).getName());
        sourceIsZip = FileUtils.isZipFile(sourcePath);
        boolean sourceIsSevenZip = FileUtils.isSevenZipFile(sourcePath);

        // if source file is not zip, create the destination directory
        if (!sourceIsZip) {
            destPath = destDir + "/" + extractBasename;
            File destExtractDir = new File(destPath);
            if (!destExtractDir.exists() && !destExtractDir.mkdirs()) {
                return Integer.valueOf(1);
            }
        } else {
            destPath = destDir + "/" + extractBasename;
        }

        int result;
        try {
            if (sourceIsZip) {
                result = FileUtils.unzip(sourcePath, destPath);
            } else if (sourceIsSevenZip) {
                result = FileUtils.extractSevenZip(sourcePath, destPath, null);
            } else if (FileUtils.isEcm(sourcePath)) {
                // The decoded ECM output goes inside the new folder and reuses the base name, e.g.
                // out/Game/Game.
                result = FileUtils.decodeEcm(sourcePath, destPath + "/" + extractBasename);
            } else {
                // copy file
                result = FileUtils.copyFile(sourcePath, destPath);
            }

        } catch (final RuntimeException e) {
            e.printStackTrace();
            result = Integer.valueOf(1);
        }

        return Integer.valueOf(result);
    }

    /**
     * Runs on the UI thread through onPostExecute; 0 means success. The listener must be non-null,
     * because it is called without a check.
     */
    public void notifyResult(final Integer result) {
        running = false;
        if (result.intValue() == 0) {
            listener.onSuccess(sourcePath, sourceIsZip, destPath);
        } else {
            listener.onFailure();
        }

    }
}
