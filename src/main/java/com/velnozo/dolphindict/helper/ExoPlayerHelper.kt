/*
 * Holds at most one MediaPlayer. play releases it, prepares a new one asynchronously and starts it
 * when ready, wiring the caller's callbacks to its completion and error listeners.
 */
package com.velnozo.dolphindict.helper

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

/**
 * Plays one audio URL at a time; starting another releases the previous player.
 */
class ExoPlayerHelper(private val context: Context) {
    private var player: MediaPlayer? = null

    /**
     * onEnd runs when playback completes; onError when the URL is missing or playback fails.
     */
    fun play(url: String?, onEnd: (() -> Unit)? = null, onError: (() -> Unit)? = null) {
        // Released first, so even a missing URL stops what was playing.
        player?.release()
        player = null
        if (url.isNullOrEmpty()) {
            onError?.invoke()
            return
        }
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setDataSource(context, Uri.parse(url))
            mediaPlayer.setOnPreparedListener { it.start() }
            mediaPlayer.setOnCompletionListener { onEnd?.invoke() }
            mediaPlayer.setOnErrorListener { _, _, _ ->
                onError?.invoke()
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and onEnd.
                true
            }
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            // The failed player stays current until the next call releases it.
            onError?.invoke()
        }
    }
}
