package com.mivorio.dev676590.app682354;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups: the screens keep the running one in a field of this type and
 * cancel it with cancel(true), after which its listener hears nothing. The lookups work in the
 * background and tell their listeners in onPostExecute, on the UI thread.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
