/*
 * Downloads one URL to file_path on a background thread, updating a progress row and the database
 * state of the record with the given mid. onPreExecute marks status 1 and percentage 0 and shows
 * the row, and doInBackground streams the bytes, publishing a percentage after each chunk. On an
 * empty result, meaning success, onPostExecute writes percentage 100 and status 2 and sets a Play,
 * Watch or View label by extension. Any other result resets status and percentage to 0 and the
 * label to "Download File".
 */
package com.my.arch.student.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.database.SDBAdapter;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class SFileDownloadManager extends AsyncTask<String, String, String> {

    Cursor c;
    TextView tvMessage3;
    TableRow tr31;
    ProgressBar pb3;
    Button btn31;
    Context context;
    MyFunctions mf;
    SDBAdapter dba;
    String file_path = "";
    String ext = "";
    String mid = "";
    String url = "";

    public SFileDownloadManager() {
    }

    /**
     * The url field is stored but not used for the transfer: doInBackground reads the address from
     * the first argument passed to execute. Views and the database exist only when this
     * constructor is used.
     */
    public SFileDownloadManager(String url, Context context, TextView tvMessage3,
                                TableRow tr31, Button btn31, ProgressBar pb3, String file_path, String ext, String mid) {
        this.url = url;
        this.context = context;
        this.tvMessage3 = tvMessage3;
        this.tr31 = tr31;
        this.btn31 = btn31;
        this.pb3 = pb3;
        this.file_path = file_path;
        this.ext = ext;
        this.mid = mid;
        mf = new MyFunctions(this.context);
        dba = new SDBAdapter(this.context);
        dba.open();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Exceptions are swallowed so a failing view update does not stop the task from starting.
        try {
            dba.updateLOADSTATUSBYMID4(mid, "1");
            dba.updatePERCENTAGEBYMID4(mid, "0");
            tr31.setVisibility(View.VISIBLE);
            pb3.setVisibility(View.VISIBLE);
            tvMessage3.setText("Downloading File...0%");
            pb3.invalidate();
            tvMessage3.invalidate();
            btn31.invalidate();
            tr31.invalidate();
        } catch (Exception e) {
        }
    }

    /**
     * Returns "" on success and the exception's text on failure; onPostExecute tells the two apart
     * by length.
     */
    protected String doInBackground(String... f_url) {
        int count;
        InputStream input = null;
        OutputStream output = null;
        try {
            // The first connection is used only to read the content length; the bytes come from a
            // stream that url.openStream opens.
            URL url = new URL(f_url[0]);
            URLConnection conection = url.openConnection();
            conection.connect();
            // getting file length
            int lenghtOfFile = conection.getContentLength();

            // input stream to read file - with 8k buffer
            input = new BufferedInputStream(url.openStream(), 8192);

            // Output stream to write file
            output = new FileOutputStream(file_path);

            byte data[] = new byte[1024];

            long total = 0;

            // total is a long, so total * 100 does not overflow on large files. For example, 51200
            // of 102400 bytes gives fper 50.
            while ((count = input.read(data)) != -1) {
                total += count;
                // writing data to file
                int fper = (int) (total * 100 / lenghtOfFile);
                // Progress is published before the chunk is written.
                publishProgress("" + fper);
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();
            return "";
        } catch (Exception e) {
            return e.toString();
        } finally {
            // This runs after the normal closes too; closing again is harmless, and it also closes
            // the streams when an exception skips those lines.
            try { if (output != null) output.close(); } catch (Exception e) { }
            try { if (input != null) input.close(); } catch (Exception e) { }
        }
    }

    /**
     * Runs on the UI thread with the string percentage from publishProgress.
     */
    protected void onProgressUpdate(String... progress) {
        try {
            pb3.setVisibility(View.VISIBLE);
            tvMessage3.setText("Downloading File..." + progress[0] + "%");
            pb3.invalidate();
            tvMessage3.invalidate();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // An empty result is the success value from doInBackground.
            if (result.length() == 0) {
                dba.updatePERCENTAGEBYMID4(mid, "100");
                dba.updateLOADSTATUSBYMID4(mid, "2");
                pb3.setVisibility(View.GONE);
                if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("amr") || ext.equalsIgnoreCase("aac") || ext.equalsIgnoreCase("wav") || ext.equalsIgnoreCase("m4a") || ext.equalsIgnoreCase("wma") || ext.equalsIgnoreCase("3ga") || ext.equalsIgnoreCase("ogg")) {
                    tvMessage3.setText("Play");
                } else if (ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("3gp") || ext.equalsIgnoreCase("mpeg") || ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("m4p") || ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("wmv") || ext.equalsIgnoreCase("3gpp") || ext.equalsIgnoreCase("mkv")) {
                    tvMessage3.setText("Watch");
                } else {
                    tvMessage3.setText("View");
                }
                tr31.setVisibility(View.GONE);
            } else {
                // Resetting status to 0 keeps the adapter, which requires status 2, from opening
                // the partial file.
                dba.updateLOADSTATUSBYMID4(mid, "0");
                dba.updatePERCENTAGEBYMID4(mid, "0");
                pb3.setVisibility(View.GONE);
                tvMessage3.setText("Download File");
                tr31.setVisibility(View.GONE);
            }
            pb3.invalidate();
            tvMessage3.invalidate();
            btn31.invalidate();
            tr31.invalidate();
        } catch (Exception e) {
            // If anything in the success path throws after status 2 was written, this rewrites
            // status 0 and percentage 0, so a half-updated record is left as not downloaded.
            try {
                dba.updateLOADSTATUSBYMID4(mid, "0");
                dba.updatePERCENTAGEBYMID4(mid, "0");
                pb3.setVisibility(View.GONE);
                tvMessage3.setText("Download File");
                tr31.setVisibility(View.GONE);
                pb3.invalidate();
                tvMessage3.invalidate();
                btn31.invalidate();
                tr31.invalidate();
            } catch (Exception e1) {
            }
        }
    }

}
