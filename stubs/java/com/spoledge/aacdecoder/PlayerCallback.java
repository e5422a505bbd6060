/*
 * Stand-in for the AAC decoder library's player callback (a native audio library that no registry
 * reached here serves). Only the members RadioListenerService uses.
 */
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

public interface PlayerCallback {

	void playerStarted();

	void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

	void playerException(Throwable t);

	void playerMetadata(String key, String value);

	void playerStopped(int perf);

	void playerAudioTrackCreated(AudioTrack audioTrack);
}
