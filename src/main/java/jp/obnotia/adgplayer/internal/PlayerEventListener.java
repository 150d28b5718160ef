/*
 * Mirrors the public ADGPlayerListener event for event, in the internal package where the engine
 * reports through it.
 */
package jp.obnotia.adgplayer.internal;

import jp.obnotia.adgplayer.ADGPlayerError;

/**
 * Events from the engine to the player; the player hands each on to its listener's thread.
 */
public interface PlayerEventListener {
    void onReceive();

    void onFail(ADGPlayerError error);

    void onPlay();

    void onComplete();

    void onClose(boolean isCompleted);
}
