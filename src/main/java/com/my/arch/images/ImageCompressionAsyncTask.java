package com.my.arch.images;

import android.os.AsyncTask;

/**
 * Background task stub; currently performs no work and returns null.
 */

public class ImageCompressionAsyncTask extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... params) {

        return null;
    }
}
