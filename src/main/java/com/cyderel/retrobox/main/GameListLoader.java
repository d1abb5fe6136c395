/*
 * Runs a game scan off the main thread and hands the resulting list to a listener. onPreExecute
 * sets a static flag shared by all loaders, onResult clears it, and isLoading reports it.
 * scanGames returns 0, so a background run ends in onSuccess.
 */
package com.cyderel.retrobox.main;

import android.os.AsyncTask;

import com.cyderel.retrobox.AdState;

import java.util.List;

public class GameListLoader extends AsyncTask<AdState, Void, Integer> {

    private LoadListener listener = null;
    private static boolean loading = false;
    private List<GameItem> games;

    public GameListLoader(LoadListener listener) {
        this.listener = listener;
        this.games = null;
    }

    @Override
    public void onPreExecute() {
        loading = true;
    }

    @Override
    public Integer doInBackground(AdState... storage) {
        return scanGames(storage);
    }

    @Override
    public void onPostExecute(Integer result) {
        onResult(result);
    }

    public Integer scanGames(AdState... storage) {
        games = storage[0].listGames();

        return 0;
    }

    public void onResult(Integer result) {
        loading = false;

        if (listener == null) {
            return;
        }

        if (result == 0) {
            listener.onSuccess(this.games);
        } else {
            listener.onFailure();
        }

        // The list is dropped after delivery, so the listener must keep its own reference.
        games = null;

        System.gc();
    }

    public synchronized boolean isLoading() {
        return loading;
    }

    public interface LoadListener {
        void onSuccess(List<GameItem> games);
        void onFailure();
    }
}
