package com.mivorio.dev245803.app671607;

import android.os.AsyncTask;

/**
 * Fetches a track's information in the background and hands it to the callback once, also when
 * it fails; a cancelled task calls nothing.
 */
public abstract class ItemInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
    private final ItemInfoTaskCallback callback;

    protected ItemInfoTask(ItemInfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (callback != null) {
            callback.onInfoLoaded(info);
        }
    }
}
