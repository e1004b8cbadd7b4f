package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.os.AsyncTask;

/**
 * A track info lookup, which the screens keep so they can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
