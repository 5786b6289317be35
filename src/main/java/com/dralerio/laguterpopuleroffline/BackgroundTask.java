package com.dralerio.laguterpopuleroffline;

import android.os.AsyncTask;

/**
 * The base of the screens' track info fetches. A screen keeps the running task so that it can
 * stop it with cancel(true) when the progress dialog is cancelled or the screen goes away; a
 * cancelled task never reports to its listener, because AsyncTask then skips onPostExecute.
 */
abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
