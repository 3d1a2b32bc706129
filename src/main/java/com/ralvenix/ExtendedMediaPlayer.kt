/*
 * Wraps MediaPlayer so that one listener hears about preparation, start, pause, completion and
 * errors, each tagged with the music last prepared. A runnable that reposts itself on the main
 * looper reports the position every second. start posts it, and pause, stop, reset, release,
 * completion and errors all remove it, so at most one loop runs and none outlives playback.
 */
package com.ralvenix

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

/**
 * A MediaPlayer that plays a [PlayerBar.Music] and tells one [OnMediaStateListener] what happens.
 * While it plays, the position is reported every second on the main thread.
 */
class ExtendedMediaPlayer : MediaPlayer() {

    interface OnMediaStateListener {
        fun onCompletion(music: PlayerBar.Music?) {}
        fun onPause(music: PlayerBar.Music?) {}
        fun onPrepared() {}
        fun onSeekUpdate(curTimeInt: Int) {}
        fun onStart(music: PlayerBar.Music?) {}
        fun onError(): Boolean = false
    }

    /** The music last prepared. */
    var currentMusic: PlayerBar.Music? = null
        private set

    private var listener: OnMediaStateListener? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself 1000 ms after each report, so the loop keeps running until some caller
     * removes it from the handler.
     */
    private val seekUpdate = object : Runnable {
        override fun run() {
            listener?.onSeekUpdate(currentPosition)
            handler.postDelayed(this, 1000)
        }
    }

    init {
        setOnPreparedListener { listener?.onPrepared() }
        setOnCompletionListener {
            handler.removeCallbacks(seekUpdate)
            listener?.onCompletion(currentMusic)
        }
        setOnErrorListener { _, _, _ ->
            handler.removeCallbacks(seekUpdate)
            // A false result, which is the default with or without a listener, makes MediaPlayer
            // also call the completion listener above, which removes the loop again and reports
            // completion.
            listener?.onError() ?: false
        }
    }

    fun setOnMediaStateListener(listener: OnMediaStateListener) {
        this.listener = listener
    }

    /** Makes the music's path the data source and prepares it. */
    fun prepare(music: PlayerBar.Music) {
        // reset returns the player to the idle state that setDataSource requires, so the same
        // player can take a new music.
        reset()
        setDataSource(music.path)
        currentMusic = music
        prepare()
    }

    override fun start() {
        super.start()
        // Removing first keeps a second start from running two loops, which would report the
        // position twice a second.
        handler.removeCallbacks(seekUpdate)
        handler.post(seekUpdate)
        listener?.onStart(currentMusic)
    }

    override fun pause() {
        super.pause()
        handler.removeCallbacks(seekUpdate)
        listener?.onPause(currentMusic)
    }

    override fun stop() {
        handler.removeCallbacks(seekUpdate)
        super.stop()
    }

    override fun reset() {
        handler.removeCallbacks(seekUpdate)
        super.reset()
    }

    override fun release() {
        handler.removeCallbacks(seekUpdate)
        super.release()
    }
}
