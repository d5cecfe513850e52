/*
 * Downloads one URL into a file on a background thread and logs the outcome; execute takes the
 * directory, the file name and the URL, in that order.
 */
package com.cymenex.background;

import android.os.AsyncTask;
import android.util.Log;

import com.cymenex.coffee.AWException;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;

public class DownloadTask extends AsyncTask<String, Long, File> {
    @Override
    protected File doInBackground(String... params) {
        try {
            // Get the arguments
            final String targetFileDirectory = params[0]; // File directory
            final String targetFileName = params[1]; // File name
            final String targetFileUrl = params[2]; // URL

            // Download the file
            final HttpRequest req = HttpRequest.get(targetFileUrl);
            // A non-OK HTTP status ends the task with null, which onPostExecute logs as a failed
            // download.
            if (!req.ok()) return null;

            // Declare the directory
            File directory = new File(targetFileDirectory);

            // Get the file
            File file = new File(directory, targetFileName);
            req.receive(file);
            // Reports a single progress value, the final file size in bytes, once receive has
            // written the whole body.
            publishProgress(file.length());
            return file;
        } catch (HttpRequest.HttpRequestException e) {
            // Log the error
            AWException.log(e);
            Log.e("Coffee", e.getMessage());
            // Request failures are logged and become the same null result as a bad status.
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // Log the progress
        Log.d("MyApp", "Downloaded bytes: " + progress[0]);
    }

    protected void onPostExecute(File result) {
        if (result != null) {
            Log.d("MyApp", "Downloaded file to: " + result.getAbsolutePath());
        } else {
            Log.d("MyApp", "Download failed");
        }
    }
}
