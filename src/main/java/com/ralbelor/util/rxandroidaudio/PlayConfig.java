/*
 * Holds immutable playback settings built through Builder. file() starts a builder with the audio
 * file, the chained setters override the defaults, and build() copies every value into the final
 * fields, which package code reads directly.
 */
package com.ralbelor.util.rxandroidaudio;

import android.media.AudioManager;

import java.io.File;

/**
 * What RxAudioPlayer plays: an audio file, with the stream type, volume and looping.
 */
public class PlayConfig {
    final File mAudioFile;
    final int mStreamType;
    final float mLeftVolume;
    final float mRightVolume;
    final boolean mLooping;

    private PlayConfig(Builder builder) {
        mAudioFile = builder.mAudioFile;
        mStreamType = builder.mStreamType;
        mLeftVolume = builder.mLeftVolume;
        mRightVolume = builder.mRightVolume;
        mLooping = builder.mLooping;
    }

    public static Builder file(File file) {
        Builder builder = new Builder();
        builder.mAudioFile = file;
        return builder;
    }

    /**
     * A config is usable when its file exists and can be read.
     */
    boolean isArgumentValid() {
        // Checked when called, not at build time, so a file removed after building fails here; a
        // null file also fails.
        return mAudioFile != null && mAudioFile.exists() && mAudioFile.canRead();
    }

    public static class Builder {
        private File mAudioFile;
        /**
         * Defaults: the music stream, full volume on both channels and no looping.
         */
        private int mStreamType = AudioManager.STREAM_MUSIC;
        private float mLeftVolume = 1f;
        private float mRightVolume = 1f;
        private boolean mLooping;

        public Builder streamType(int streamType) {
            mStreamType = streamType;
            return this;
        }

        /**
         * Sets both channels to the same value; the builder has no separate left or right setter.
         */
        public Builder volume(float volume) {
            mLeftVolume = volume;
            mRightVolume = volume;
            return this;
        }

        public Builder looping(boolean looping) {
            mLooping = looping;
            return this;
        }

        public PlayConfig build() {
            return new PlayConfig(this);
        }
    }
}
