/*
 * Downloads one attachment to a local file on a background thread, showing progress dialogs, then
 * opens the file or offers a retry. The constructor computes the target path: under the download
 * location with university, user and folder subdirectories when external storage exists, otherwise
 * in the app's private files directory. doInBackground streams the content in 1 KB chunks and
 * publishes (bytes read, total size) pairs, which onProgressUpdate applies to the bar; a (0,0)
 * pair dismisses it. Cancelling either dialog stops the loop, aborts the request and deletes the
 * partial file, and onPostExecute or onCancelled unlocks the screen that onPreExecute locked.
 */
package com.next.vula;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.next.vula.templates.GenericAttachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Download extends AsyncTask<Void, Integer, Boolean> {
    private Main context;
    private GenericAttachment item;
    /**
     * Horizontal bar shown from the first progress update; prepareProgress is the spinner shown
     * before any bytes arrive.
     */
    private ProgressDialog progress;
    ProgressDialog prepareProgress;
    private Analytics analytics;

    /**
     * Null when the constructor could not build a path; fileExists and deleteFile then return
     * false and doInBackground returns false at once.
     */
    private String absolutePathToFile = null;

    public String getAbsolutePathToFile() {
        return absolutePathToFile;
    }

    public Download(Main context, GenericAttachment item) {

        // Set the context
        this.context = context;

        // Set the item
        this.item = item;

        // Set the analytics
        this.analytics = new Analytics(context.getApplicationContext());

        // process the output file
        try{
            // A name taken from the URL overrides the item's own name, and the item keeps that new
            // name for every later use.
            String possibleFileName = Utils.getFileNameFromURL(item.getURL());

            item.setName((possibleFileName == null ? item.getName() : possibleFileName)) ; // if the filename is null use user supplied title instead

            // Without external storage the file is kept in the app's private files directory
            absolutePathToFile = AppUtils.hasExternalStorage() ?
                    new File(
                            AppUtils.ensureDirExists(
                                    new File(
                                            AppConstants.DOWNLOAD_LOCATION
                                                    + File.separator
                                                    + AppUtils.cleanForFileName(context.getGlobalManager().getUniversity().getUniversityNameShort())
                                                    + File.separator
                                                    + AppUtils.cleanForFileName(context.getGlobalManager().getUserCreds().getUserName())
                                                    + File.separator
                                                    + AppUtils.cleanForFileName(item.getFolderName())
                                    ).getAbsolutePath()
                            ),
                            AppUtils.cleanForFileName(item.getName())
                    ).getAbsolutePath() :
                    context.getFilesDir() + "/" + AppUtils.cleanForFileName(item.getName()); // An internal private location, not user visible, when no device storage can be located

        }
        catch(Exception e)
        {
            if(e.getMessage() != null)
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            absolutePathToFile = null;
        }
    }

    public boolean fileExists()
    {
        return absolutePathToFile != null && new File(absolutePathToFile).isFile();
    }

    public boolean deleteFile()
    {
        return absolutePathToFile != null && new File(absolutePathToFile).delete();
    }



    /**
     * Shared by both dialogs: cancel(true) may interrupt the background thread mid-read, and the
     * partial file is deleted at once instead of waiting for that thread.
     */
    private class downloadCancelled implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel(DialogInterface dialog) {
            cancel(true);

            // Delete the file
            deleteFile();

            Toast.makeText(context, "Download Cancelled", Toast.LENGTH_SHORT).show();

            try {
                progress.dismiss();
            }
            catch(IllegalArgumentException ignored){}

            try {
                if (prepareProgress != null)
                    prepareProgress.dismiss();
            }
            catch(WindowManager.BadTokenException ignored){}
        }
    }



    @Override
    protected void onPreExecute() {
        // The screen stays locked until onPostExecute, or onCancelled for a cancelled task, unlocks it.
        context.lockScreen(true);
        // Built here but not shown; onProgressUpdate shows it when the first chunk is reported.
        progress = new ProgressDialog(context);

        progress.setCancelable(true);
        progress.setProgress(0);

        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setOnCancelListener(new downloadCancelled());

        try {
            // If the spinner cannot be shown because the activity window is invalid,
            // prepareProgress stays null, which every later dismiss checks first.
            prepareProgress = ProgressDialog.show(context, null, "Preparing Download...", true);
            prepareProgress.setCancelable(true);
            prepareProgress.setOnCancelListener(new downloadCancelled());
        }
        catch(WindowManager.BadTokenException ignored){}
    }

    @Override
    protected void onProgressUpdate(Integer... pulse) {
        try {
            if (this.prepareProgress != null)
                this.prepareProgress.dismiss(); // Hide the preparing message once data arrives
        }
        catch(WindowManager.BadTokenException | IllegalArgumentException ignored){}

        // (0,0) message dismisses the progress dialog
        if(pulse[0] == 0 && pulse[1] == 0)
        {
            // A read into a non-empty buffer never reports zero bytes, so a (0,0) pair comes only
            // from the cancel path.
            try {
                this.progress.dismiss();
            }
            catch(IllegalArgumentException ignored){}

            return;
        }

        // if cancelled return as we are now cancelled
        if(this.isCancelled())
            return;

        // Sets the maximum to the total size and adds the bytes just read; a 3000-byte file read
        // as 1024, 1024 and 952 bytes moves the bar to 1024, 2048, 3000.
        try{
            progress.show();
            progress.setMax(pulse[1]);
            progress.incrementProgressBy(pulse[0]);
        }
        catch(WindowManager.BadTokenException | IllegalArgumentException ignored){
            // The window may no longer be able to show the progress bar; the download continues regardless
        }
    }

    /**
     * Returns true only when the whole stream was written and no cancel came; every other path
     * returns false.
     */
    @Override
    protected Boolean doInBackground(Void... arg0) {
        FileOutputStream filestream = null;
        InputStream content = null;

        // wrap critical code in try catch
        try {
            // Standard checks to ensure we can do useful TL/DL
            if (
                    context.getGlobalManager() == null ||
                            !context.getGlobalManager().heartBeat() ||
                            item == null ||
                            item.getFolderName() == null ||
                            item.getURL() == null ||
                            item.getName() == null ||
                            item.getName().length() == 0 ||
                            absolutePathToFile == null
                ) {
                // onPostExecute treats this like any failure: it deletes whatever is at the target
                // path and offers a retry.
                return false;
            }

            // Mirrors the constructor's choice: openFileOutput with the cleaned name writes into
            // the private files directory, the same path the constructor built there.
            if (AppUtils.hasExternalStorage())
                filestream = new FileOutputStream(absolutePathToFile);
            else
                filestream = context.openFileOutput(AppUtils.cleanForFileName(item.getName()), Context.MODE_PRIVATE);

            byte data[] = new byte[1024];

            String targetURL = item.getURL();

            if (targetURL.contains("/access/") && targetURL.contains("/content/"))
            {
                targetURL = targetURL.replace("/access/", "/access/accept?ref=/") + "&url=" + targetURL.substring(targetURL.indexOf("/content/"));
            }

            // Without a request the task fails, and onPostExecute then offers a retry.
            StreamRequest streamRequest = context.getGlobalManager().getStreamRequest(targetURL);

            // Return here
            if (streamRequest == null)
                return false;

            // The length serves only as the progress maximum; HttpEntity reports a negative value
            // when the server sends no length.
            int fileSize = (int)streamRequest.entity.getContentLength();

            content = streamRequest.entity.getContent();

            int count;
            // Each chunk is reported before it is written, and a cancel seen at the top of the
            // loop drops the chunk just read.
            while ((count = content.read(data)) != -1) {
                // stop reading once cancelled
                if(this.isCancelled())
                    break;

                publishProgress(count, fileSize);
                // write to the bufer
                filestream.write(data, 0, count);
            }

            if(this.isCancelled())
            {
                Log.d(AppConstants.LOG_TAG, "Sending Abort Request");

                // Aborting ends the connection instead of leaving the rest of the body to be read.
                streamRequest.getRequest.abort();

                // Dismiss the progress dialog
                publishProgress(0, 0);
            }

            Log.d(AppConstants.LOG_TAG, "Starting to Consume Content");

            // Drain the connection
            try{
                // Closed here so the file is complete before the last cancel check; finally closes
                // again and ignores any error.
                content.close();
            }
            catch(Exception ignored){}

            // Close the file
            try{
                filestream.close();
            }
            catch(Exception ignored){}

            Log.d(AppConstants.LOG_TAG, "Consumed Content");

            // If cancelled at this point still abandon, we don't want a false positive that the file exists.
            if(this.isCancelled())
            {
                deleteFile();

                return false;
            }

            return true;
        } catch (Exception e) {
            // Any exception, including a read interrupted by cancel(true), deletes the partial
            // file and falls through to the final return false.
            e.printStackTrace();

            if(e.getMessage() != null)
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            deleteFile();
        } finally {
            // The early return and a failure leave the streams open, so both are closed here too
            try{
                content.close();
            }
            catch(Exception ignored){}

            try{
                filestream.close();
            }
            catch(Exception ignored){}
        }

        return false;
    }


    @Override
    protected void onPostExecute(Boolean result)
    {
        // AsyncTask calls this on the UI thread only for a run that was not cancelled.
        context.lockScreen(false);

        try {
            progress.dismiss();
        }
        catch(IllegalArgumentException ignored){}

        try {
            if (this.prepareProgress != null)
                this.prepareProgress.dismiss();
        }
        catch(WindowManager.BadTokenException ignored){}


        // Success opens the saved file at the computed path; failure removes whatever was written
        // and asks whether to retry.
        if(result)
        {
            if(analytics != null)
                analytics.postAnalyticTag(context.getGlobalManager().getUniversity(), "File Download Successful", true);

            context.openFile(absolutePathToFile);
        }
        else
        {
            if(analytics != null)
                analytics.postAnalyticTag(context.getGlobalManager().getUniversity(), "File Download Failed", true);
            deleteFile();
            promptReDownload();
        }
    }

    @Override
    protected void onCancelled(Boolean result)
    {
        // A cancelled task skips onPostExecute, so the screen is unlocked here
        context.lockScreen(false);
    }

    /**
     * Retry hands the item back to the activity's downloadFile, since an AsyncTask instance can
     * run only once; nothing is shown while the activity is finishing or if its window is gone.
     */
    private void promptReDownload()
    {
        try {
            if (!context.isFinishing()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setView(context.getCustomTextView("Failed To Download \n" + item.getName()));

                alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Start this up in a new download instance
                        context.downloadFile(item, item.getFolderName());
                    }
                });

                alert.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });

                final AlertDialog alerd = alert.show();
                alerd.setCanceledOnTouchOutside(true);
            }
        }
        catch(WindowManager.BadTokenException ignored){}
    }
}
