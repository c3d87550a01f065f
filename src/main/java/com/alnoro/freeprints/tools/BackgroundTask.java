/*
 * Runs work off the main queue. execute calls onPreExecute on the caller's thread and posts
 * doInBackground to the app's urgent queue. When doInBackground returns, onPostExecute is posted
 * to the main queue. publishProgress routes values to onProgressUpdate through the main queue in
 * the same way.
 */
package com.alnoro.freeprints.tools;

import com.alnoro.freeprints.PurpleRainApp;

public abstract class BackgroundTask {

  private void callFinish() {
    PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
      @Override
      public void run() {
        onPostExecute();
      }
    });
  }

  protected abstract void doInBackground();

  public final BackgroundTask execute() {

    onPreExecute();

    PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {

      @Override
      public void run() {
        doInBackground();
        // This runs only after doInBackground returns normally, so if it throws, onPostExecute
        // never runs.
        callFinish();
      }
    });

    return this;
  }

  protected abstract void onPostExecute();

  protected void onPreExecute() {
    // Do nothing.
  }

  protected void onProgressUpdate(Object object) {
    // Do nothing.
  }

  protected final void publishProgress(final Object o) {
    PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
      @Override
      public void run() {
        onProgressUpdate(o);
      }
    });
  }
}
