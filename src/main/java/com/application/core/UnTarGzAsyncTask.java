/*
 * Unpacks a gzip-compressed tar archive on a background thread into a fresh temporary directory,
 * then, on the main thread, moves that directory to the destination and reports the result to a
 * suite handler. execute takes the archive file, the destination directory and the handler, in
 * that order. Progress is published as a percent of the archive bytes read, and each entry's path
 * is checked to lie inside the temporary directory before anything is written for it. An exception
 * during extraction deletes the archive and reports 500 with the exception text.
 */
package com.application.core;

import android.os.AsyncTask;

import com.application.core.objects.BaseProject;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Extracts a .tar.gz suite archive into a destination directory.
 */
public class UnTarGzAsyncTask extends AsyncTask<Object, Integer, String> {
    private BaseProject.LoadSuiteHandler handler;
    private File destDir;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the main
     * thread.
     */
    private File tempDir;

    @Override
    protected String doInBackground(Object... params) {
        // params must be a File, a File and a BaseProject.LoadSuiteHandler in this order, or these
        // casts throw before the try.
        File sourceFile = (File) params[0];
        destDir = (File) params[1];
        handler = (BaseProject.LoadSuiteHandler) params[2];
        FileInputStream fileInputStream = null;
        try {
            tempDir = Files.createTempDir();
            publishProgress(0);
            fileInputStream = new FileInputStream(sourceFile);
            // Size of the compressed archive, the base for the percent below.
            long fileSize = fileInputStream.getChannel().size();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            GzipCompressorInputStream gzipCompressorInputStream = new GzipCompressorInputStream(bufferedInputStream);
            TarArchiveInputStream tarArchiveInputStream = new TarArchiveInputStream(gzipCompressorInputStream);

            TarArchiveEntry tarArchiveEntry;

            // isCancelled stops between entries and between chunks; AsyncTask then calls
            // onCancelled instead of onPostExecute, so the handler gets no result.
            while ((tarArchiveEntry = (TarArchiveEntry) tarArchiveInputStream.getNextEntry()) != null && !isCancelled()) {
                // Removes every "./", so "./data/a.db" becomes "data/a.db".
                String entryName = tarArchiveEntry.getName().replace("./", "");
                File outputFile = new File(tempDir, entryName);
                if (!isInsideDir(tempDir, outputFile)) {
                    throw new IOException("Archive entry is outside of the target directory: " + entryName);
                }
                if (tarArchiveEntry.isDirectory()) {
                    dirChecker(outputFile);
                } else {
                    // The result is ignored; if the parent cannot be made, FileOutputStream throws
                    // and the whole extraction fails.
                    dirChecker(outputFile.getParentFile());

                    FileOutputStream outputStream = new FileOutputStream(outputFile);

                    byte[] buffer = new byte[1024 * 32];
                    int bytesRead;

                    try {
                        while ((bytesRead = tarArchiveInputStream.read(buffer)) != -1 && !isCancelled()) {
                            outputStream.write(buffer, 0, bytesRead);
                            // Counts compressed bytes read, not bytes written: 2,500,000 of
                            // 5,000,000 gives 50. Buffering reads ahead, so it can lead the
                            // output.
                            float progress = (float) fileInputStream.getChannel().position() / fileSize * 100;
                            publishProgress((int) progress);
                        }
                    } finally {
                        outputStream.close();
                    }
                }
            }
            tarArchiveInputStream.close();

            return null;
        } catch (Exception e) {
            sourceFile.delete();
            // Never null, which onPostExecute would take for success.
            return e.toString();
        } finally {
            // Closes the archive's file when extraction failed; closing it twice does nothing.
            IOUtils.closeQuietly(fileInputStream);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        handler.onExtractSuiteProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String message) {
        // null means extraction finished without an exception.
        if (message == null) {
            // Create the destination directory and move the extracted files into it.
            if (destDir.mkdirs() || destDir.isDirectory()) {
                if (tempDir.renameTo(destDir)) {
                    handler.onLoadSuiteSucceeded(destDir);
                } else {
                    // Failures found here carry an empty message, unlike exceptions, which pass
                    // their text.
                    handler.onLoadSuiteFailed(HttpURLConnection.HTTP_INTERNAL_ERROR, false, false, "");
                }
            } else {
                handler.onLoadSuiteFailed(HttpURLConnection.HTTP_INTERNAL_ERROR, false, false, "");
            }
        } else {
            handler.onLoadSuiteFailed(HttpURLConnection.HTTP_INTERNAL_ERROR, false, false, message);
        }
    }

    private boolean dirChecker(File f) {
        return f.isDirectory() || f.mkdirs();
    }

    /**
     * Canonical paths resolve ".." and symbolic links first; adding the separator keeps a sibling
     * such as /tmp/abc2 from passing as inside /tmp/abc, while the base itself is allowed.
     */
    private boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }
}
