/*
 * Stand-in for the AAC decoder library's player (a native library for the audio device, served by
 * no registry reached here). It reads the stream for real and drops the audio: playerStarted once
 * the first bytes arrive, playerException on a connection or read failure, and playerStopped once
 * a play ends, from stop() itself or at the end of the stream.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MultiPlayer {

	private static final int TIMEOUT_MS = 10000;

	private final PlayerCallback callback;
	private volatile boolean playing = false;
	private long start;

	/**
	 * Both buffer sizes are ignored here, while the library's player uses them for decoding and
	 * playback.
	 */
	public MultiPlayer(PlayerCallback callback, int decodeBufferMs, int playerBufferMs) {
		this.callback = callback;
	}

	public synchronized void playAsync(final String url) {
		playing = true;
		start = System.currentTimeMillis();
		new Thread(new Runnable() {
			@Override
			public void run() {
				play(url);
			}
		}, "MultiPlayer").start();
	}

	/**
	 * Ends the reading and tells playerStopped; on a player that is not playing it does nothing.
	 */
	public void stop() {
		if (finish()) {
			callback.playerStopped((int) (System.currentTimeMillis() - start));
		}
	}

	/** Ends the play; true for the one call that ended it. */
	private synchronized boolean finish() {
		boolean wasPlaying = playing;
		playing = false;
		return wasPlaying;
	}

	private void play(String url) {
		InputStream in = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			if (in.read(buffer) < 0) {
				throw new IOException("empty stream: " + url);
			}
			synchronized (this) {
				if (playing) {
					callback.playerStarted();
				}
			}
			while (playing && in.read(buffer) >= 0) {
				// the audio is dropped
			}
		} catch (Exception e) {
			if (finish()) {
				callback.playerException(e);
			}
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// closing a dropped stream
				}
			}
		}
		stop();
	}
}
