/*
 * Plays an audio file as an RxJava Observable through one shared instance that holds at most one
 * MediaPlayer at a time. play checks the config as soon as it is called, but the player is built
 * only when the Observable is subscribed. Subscribing first stops and releases any player still
 * held, so a new playback replaces the old one. The completion and error listeners both call
 * stopPlay before they signal the subscriber, and stopPlay detaches those listeners first, so a
 * player that has been stopped sends no further signals.
 */
package com.ralbelor.util.rxandroidaudio;

import android.media.MediaPlayer;
import android.util.Log;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

/**
 * Plays one audio file at a time through a MediaPlayer. play gives an Observable that emits true
 * once playback has started and completes when the file has played to its end; a playback error
 * ends it with an error. stopPlay stops playback and releases the player.
 */
public final class RxAudioPlayer {
    private static final String TAG = "RxAudioPlayer";

    /**
     * The player of the current playback, or null when there is none; it is set on subscribe and
     * cleared only by stopPlay.
     */
    private MediaPlayer mPlayer;

    private RxAudioPlayer() {
    }

    public static RxAudioPlayer getInstance() {
        // The holder class is initialised on the first call, so the instance is created lazily,
        // and class initialisation makes that creation happen once.
        return RxAudioPlayerHolder.INSTANCE;
    }

    private static class RxAudioPlayerHolder {
        private static final RxAudioPlayer INSTANCE = new RxAudioPlayer();
    }

    public Observable<Boolean> play(final PlayConfig config) {
        // An invalid config fails at once with an error Observable; nothing is subscribed and any
        // running playback goes on.
        if (!config.isArgumentValid()) {
            return Observable.error(new IllegalArgumentException("audio file can not be played: " + config.mAudioFile));
        }
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                // Each subscription replaces the running playback, whoever started it; the earlier
                // subscriber gets no further signal because its listeners are removed.
                stopPlay();
                final MediaPlayer player = new MediaPlayer();
                // Stored before the setters and prepare, so that a later stopPlay can still
                // release this player if one of them throws.
                mPlayer = player;
                player.setAudioStreamType(config.mStreamType);
                player.setDataSource(config.mAudioFile.getAbsolutePath());
                player.setVolume(config.mLeftVolume, config.mRightVolume);
                player.setLooping(config.mLooping);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopPlay();
                        emitter.onComplete();
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        stopPlay();
                        // tryOnError drops the error when the emitter is already finished.
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        emitter.tryOnError(new IllegalStateException("Player error: " + what + ", " + extra));
                        return true;
                    }
                });
                // prepare blocks the subscribing thread until the file is ready; an exception here
                // or from a setter ends the Observable with that error.
                player.prepare();
                player.start();
                // true is emitted once, after start; onComplete follows later from the completion
                // listener.
                emitter.onNext(true);
            }
        });
    }

    /**
     * Stops the current playback, if any. Returns false when nothing was playing.
     */
    public synchronized boolean stopPlay() {
        if (mPlayer == null) {
            return false;
        }
        // The listeners are cleared before stop, so a callback cannot run stopPlay again or signal
        // a subscriber while this player is torn down.
        mPlayer.setOnCompletionListener(null);
        mPlayer.setOnErrorListener(null);
        try {
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
        } catch (IllegalStateException e) {
            // The exception is logged, and the player reference is still dropped below.
            Log.w(TAG, "stopPlay fail, IllegalStateException: " + e.getMessage());
        }
        mPlayer = null;
        return true;
    }

    /**
     * Returns the current player or null; stopPlay releases the player, so it can't be used after
     * stopPlay.
     */
    public MediaPlayer getMediaPlayer() {
        return mPlayer;
    }
}
