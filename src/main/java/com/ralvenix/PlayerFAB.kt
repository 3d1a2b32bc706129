/*
 * Turns an extended floating action button into a music player whose click opens a dialog with
 * title, subtitle, cover icon, seek slider and time labels. load reads the file's duration with
 * MediaMetadataRetriever, sizes the slider in seconds and hands the track to ExtendedMediaPlayer.
 * The player's state listener then moves the slider and labels, while the user's drags on the
 * slider seek back into the player. Audio focus is requested when the view is built, and it is
 * released along with the retriever and player when the view leaves the window.
 */
package com.ralvenix

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import coil.Coil
import coil.request.ImageRequest

import com.mirono.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.slider.Slider
import com.google.android.material.textview.MaterialTextView
import com.ralvenix.PlayerFAB.TimeUtil.toMinSec

import java.io.IOException

class PlayerFAB @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ExtendedFloatingActionButton(context, attrs) {
    /**
     * Only load reads from it, and it is released in onDetachedFromWindow.
     */
    private val retriever = MediaMetadataRetriever()
    private val mPlayer = ExtendedMediaPlayer()
    private var dialog: AlertDialog
    private val audioManager: AudioManager? =
        ContextCompat.getSystemService(context, AudioManager::class.java)
    private val title: MaterialTextView
    private val subtitle: MaterialTextView
    private val icon: AppCompatImageView
    private val slider: Slider
    private val start: TextView
    private val end: TextView

    /**
     * When false, onPrepared does nothing, so after load the caller must call start itself. When
     * true, preparation enables the slider and starts playback.
     */
    var startOnPrepared = false

    init {
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_player, null)
        dialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setTitle("音乐控制器")
            .setNegativeButton("播放/暂停") { _, _ ->
                allowDismiss = false
                // allowDismiss = false has just cleared mShowing, so the dismiss that follows the
                // button click is skipped and the dialog stays open while playback toggles. The
                // posted reset comes after that dismiss, so back and outside taps close it again.
                post { allowDismiss = true }
                if (mPlayer.isPlaying)
                    mPlayer.pause()
                else
                    mPlayer.start()
            }
            .setPositiveButton("隐藏") { d, _ ->
                allowDismiss = true
                d.dismiss()
            }
            .create()

        setOnClickListener { dialog.show() }
        title = dialogView.findViewById(R.id.player_title)
        subtitle = dialogView.findViewById(R.id.player_subtitle)
        icon = dialogView.findViewById(R.id.player_bar_icon)
        slider = dialogView.findViewById(R.id.player_slide)
        // Slider values are seconds, so the label for 125.0 reads 2:05.
        slider.setLabelFormatter { value -> value.toLong().toMinSec() }
        start = dialogView.findViewById(R.id.start_text)
        end = dialogView.findViewById(R.id.end_text)
        slider.addOnChangeListener { _, value, fromUser ->
            if (fromUser)
                // Converts seconds to milliseconds and drops the fraction, e.g. 42.7 seeks to
                // 42000. The fromUser check keeps the slider moves made in onSeekUpdate from
                // seeking again.
                mPlayer.seekTo(value.toInt() * 1000)
        }

        mPlayer.setOnMediaStateListener(object : ExtendedMediaPlayer.OnMediaStateListener {
            override fun onCompletion(music: PlayerBar.Music?) {}
            override fun onPrepared() {
                if (startOnPrepared) {
                    slider.isEnabled = true
                    mPlayer.start()
                }
            }

            // Resets the player and returns true to mark the error as handled.
            override fun onError(): Boolean {
                mPlayer.reset()
                return true
            }

            override fun onSeekUpdate(curTimeInt: Int) {
                val currentMusic = mPlayer.currentMusic
                start.text = (curTimeInt / 1000).toLong().toMinSec()
                // The stored duration is already in seconds, since load divides by 1000. With no
                // current music the label shows 0:00.
                end.text = (currentMusic?.duration ?: 0L).toMinSec()
                // curTimeInt is in milliseconds, e.g. 83500 becomes 83.5 on the slider. A position
                // past the metadata's duration stays at the slider's end.
                slider.value = (curTimeInt / 1000f).coerceAtMost(slider.valueTo)
            }
        })
        requestAudioFocus()

    }

    // Write-only: toggles Dialog.mShowing so the dialog's buttons don't close it
    private var allowDismiss: Boolean
        get() = noGetter
        set(value) {
            // Reads Dialog's private field by reflection. getDeclaredField throws
            // NoSuchFieldException if the class has no such field, and setBoolean writes into the
            // dialog built in init.
            val declaredField = Dialog::class.java.getDeclaredField("mShowing")
            declaredField.isAccessible = true
            declaredField.setBoolean(dialog, value)
        }

    fun setIconHeight(height: Int) {
        val layoutParams = icon.layoutParams
        layoutParams.height = height
        icon.layoutParams = layoutParams
    }

    fun setIconWidth(width: Int) {
        val layoutParams = icon.layoutParams
        layoutParams.width = width
        icon.layoutParams = layoutParams
    }

    fun setIconBitmap(bitmap: Bitmap) {
        icon.setImageBitmap(bitmap)
    }
    fun setTitleText(text: String) {
        title.text = text
    }
    fun setTitleTextColor(color: Int) {
        title.setTextColor(color)
    }

    fun setTitleTextSize(size: Float) {
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }

    fun setSubTitleText(text: String) {
        subtitle.text = text
    }

    fun setSubTitleTextColor(color: Int) {
        subtitle.setTextColor(color)
    }

    fun setSubTitleTextSize(size: Float ) {
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }

    @Throws(IOException::class)
    fun load(musicTitle: String, author: String, path: String) {
        retriever.setDataSource(path)
        val durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        // A missing or non-numeric duration becomes 0, and the slider then spans one second.
        val durationMs = durationText?.toLongOrNull() ?: 0L
        // Zeroed before valueTo changes so the current value never lies outside the new range,
        // e.g. when a 3-minute track follows a 10-minute one.
        slider.value = 0f
        // 185000 ms gives a range of 185.0 seconds, and a 400 ms clip still gets 1.0.
        slider.valueTo = (durationMs / 1000f).coerceAtLeast(1f)
        title.text = musicTitle
        subtitle.text = author
        val request = ImageRequest.Builder(icon.context)
            .data(R.drawable.empty_music)
            .target(icon)
            .build()
        // Coil loads the placeholder into the icon asynchronously, so the icon may change after
        // load returns.
        Coil.imageLoader(icon.context).enqueue(request)
        // The track's duration is passed in whole seconds, e.g. 185900 ms becomes 185.
        mPlayer.prepare(PlayerBar.Music(path, durationMs / 1000, null, author, musicTitle))
    }

    fun start() {
        mPlayer.start()
    }

    fun pause() {
        mPlayer.pause()
    }

    fun stop() {
        mPlayer.stop()
    }

    fun reset() {
        mPlayer.reset()
    }

    fun seekTo(position: Int) {
        mPlayer.seekTo(position)
    }
    fun getCurrentPosition(): String {
        // Cuts the player position to whole seconds, e.g. 65400 becomes 1:05.
        return (mPlayer.currentPosition / 1000).toLong().toMinSec()
    }
    fun getDuration(): String {
        return (mPlayer.duration / 1000).toLong().toMinSec()
    }
    private fun requestAudioFocus() {
        if (audioManager != null)
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    private fun abandonAudioFocus() {
        if (audioManager != null)
            audioManager.abandonAudioFocus(null)
    }
    object TimeUtil {
        /**
         * Takes seconds and never rolls minutes into hours, so 3725 becomes 62:05.
         */
        fun Long.toMinSec(): String {
            return String.format("%d:%02d",this / 60,this % 60)
        }

        /** Takes milliseconds and cuts them to whole seconds, e.g. 65400 becomes "1:05". */
        fun toMinSec(ms: Int): String = (ms / 1000).toLong().toMinSec()
    }
    data class Music(val path: String, val duration: Long)

    override fun onDetachedFromWindow() {
        /**
         * Focus is abandoned and the dialog dismissed first, then the retriever and player are
         * released, and the superclass runs last.
         */
        abandonAudioFocus()
        dialog.dismiss()
        retriever.release()
        mPlayer.release()
        super.onDetachedFromWindow()
    }
}
