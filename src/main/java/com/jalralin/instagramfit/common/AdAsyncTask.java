package com.jalralin.instagramfit.common;

import android.os.AsyncTask;

/**
 * Base of the advertisement background tasks: a plain AsyncTask, so subclasses override
 * doInBackground and onPostExecute and start it with execute.
 */
public abstract class AdAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
