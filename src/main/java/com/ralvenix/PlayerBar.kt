/*
 * Shows a music bar that reads a file's tags with MediaMetadataRetriever, displays title, author
 * and cover, and drives an ExtendedMediaPlayer. Nothing plays until load sets the slider range and
 * hands the track to the player. The player's onPrepared callback enables the slider and starts
 * playback if startOnPrepared is set. Player position updates move the slider, and user drags seek
 * the player, converting between seconds and milliseconds each way. Audio focus is requested at
 * construction, and detaching from the window gives it up and releases the retriever and player,
 * which nothing recreates.
 */
package com.ralvenix

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams

import coil.Coil
import coil.request.ImageRequest

import com.mirono.LuaActivity
import com.mirono.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.litao.slider.NiftySlider
import com.ralvenix.PlayerFAB.TimeUtil

import java.io.IOException

class PlayerBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * Tag data for one track; duration is in whole seconds, because load divides the retriever's
     * milliseconds by 1000.
     */
    data class Music(
        val path: String,
        val duration: Long,
        val picture: ByteArray?,
        val author: String,
        val title: String,
    ) {
        // The picture is compared by content, not by reference
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Music
            if (path != other.path) return false
            if (duration != other.duration) return false
            // Two null pictures count as equal, while one null and one present picture make the
            // tracks differ.
            if (picture != null) {
                if (other.picture == null) return false
                if (!picture.contentEquals(other.picture)) return false
            } else if (other.picture != null) return false
            if (author != other.author) return false
            if (title != other.title) return false
            return true
        }

        /**
         * Combines the fields with factor 31 in the same order equals checks them, hashing the
         * picture by content so equal arrays hash alike; a null picture adds 0.
         */
        override fun hashCode(): Int {
            var result = path.hashCode()
            result = 31 * result + duration.hashCode()
            result = 31 * result + (picture?.contentHashCode() ?: 0)
            result = 31 * result + author.hashCode()
            result = 31 * result + title.hashCode()
            return result
        }
    }

    /**
     * Receives the player's current track when the download button is tapped; the track may be
     * null.
     */
    interface OnDownloadClickListener {
        fun onDownloadClick(music: Music?)
    }

    /**
     * One retriever is reused by every load call and is released on detach.
     */
    private val retriever = MediaMetadataRetriever()
    private val mPlayer = ExtendedMediaPlayer()
    /**
     * Nullable, so the focus calls are skipped when the service is unavailable.
     */
    private val audioManager: AudioManager? = ContextCompat.getSystemService(context, AudioManager::class.java)

    private val container: ConstraintLayout
    private val title: MaterialTextView
    private val author: MaterialTextView
    private val icon: AppCompatImageView
    private val slider: NiftySlider
    private val download: MaterialButton
    private val playPause: MaterialButton

    private var listener: OnDownloadClickListener? = null
    /**
     * Read each time onPrepared fires, so its value at that moment decides whether playback begins
     * by itself.
     */
    var startOnPrepared = false

    init {
        // The layout must be inflated into this view before the lookups below can find its
        // children.
        LayoutInflater.from(context).inflate(R.layout.player_bar, this)

        container = findViewById(R.id.player_bar_container)
        title = findViewById(R.id.player_bar_title)
        author = findViewById(R.id.player_bar_author)
        icon = findViewById(R.id.player_bar_icon)
        slider = findViewById(R.id.player_bar_slider)

        download = findViewById<MaterialButton>(R.id.player_bar_download).apply {
            setOnClickListener {
                // A failure in the listener is caught; it is reported only when the context is a
                // LuaActivity and is otherwise dropped.
                runCatching { listener?.onDownloadClick(mPlayer.currentMusic) }
                    .onFailure { if (context is LuaActivity) context.sendError("下载失败", it as Exception) }
            }
        }

        playPause = findViewById<MaterialButton>(R.id.player_bar_play_pause).apply {
            setOnClickListener {
                // One button toggles between pause and start, depending on the player's state.
                if (mPlayer.isPlaying) {
                    mPlayer.pause()
                } else {
                    mPlayer.start()
                }
            }
        }

        mPlayer.setOnMediaStateListener(object : ExtendedMediaPlayer.OnMediaStateListener {
            override fun onCompletion(music: Music?) {
                // The icon's rotation is reset only when a finished track is reported.
                music?.also { icon.rotation = 0f }
            }

            override fun onPause(music: Music?) {}

            override fun onPrepared() {
                slider.isEnabled = true
                if (startOnPrepared) {
                    mPlayer.start()
                }
            }

            // The player reports milliseconds but the slider counts seconds, e.g. 83500 ms becomes
            // 83. A position past the metadata's duration stays at the slider's end.
            override fun onSeekUpdate(curTimeInt: Int) {
                slider.setValue((curTimeInt / 1000).toFloat().coerceAtMost(slider.valueTo))
            }

            override fun onStart(music: Music?) {}

            override fun onError(): Boolean {
                mPlayer.reset()
                return true
            }
        })

        // Only user drags seek, so setValue calls from onSeekUpdate do not feed back into the
        // player; dragging to 83 seeks to 83000 ms.
        slider.addOnValueChangeListener { _, value, fromUser ->
            if (fromUser) {
                mPlayer.seekTo(value.toInt() * 1000)
            }
        }

        // Focus is requested once per view, at construction, not per track.
        requestAudioFocus()
    }

    /**
     * Colours the inner container instead of this layout's own background.
     */
    override fun setBackgroundColor(color: Int) {
        container.setBackgroundColor(color)
    }

    /**
     * The value is in pixels and is written straight into the icon's layout params.
     */
    fun setIconHeight(height: Int) {
        icon.updateLayoutParams<ConstraintLayout.LayoutParams> { this.height = height }
    }

    fun setIconWidth(width: Int) {
        icon.updateLayoutParams<ConstraintLayout.LayoutParams> { this.width = width }
    }

    /**
     * A later load enqueues its own cover image into the icon, which replaces this bitmap.
     */
    fun setIconBitmap(bitmap: Bitmap) {
        icon.setImageBitmap(bitmap)
    }

    fun setTitleText(text: String) {
        title.text = text
    }

    fun setTitleTextColor(color: Int) {
        title.setTextColor(color)
    }

    /**
     * Sizes are taken as scaled pixels.
     */
    fun setTitleTextSize(size: Float) {
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }

    fun setAuthorText(text: String) {
        author.text = text
    }

    fun setAuthorTextColor(color: Int) {
        author.setTextColor(color)
    }

    fun setAuthorTextSize(size: Float) {
        author.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }

    /**
     * Both buttons always share one tint.
     */
    fun setButtonTint(color: Int) {
        playPause.backgroundTintList = ColorStateList.valueOf(color)
        download.backgroundTintList = ColorStateList.valueOf(color)
    }

    fun setButtonIconColor(color: Int) {
        playPause.iconTint = ColorStateList.valueOf(color)
        download.iconTint = ColorStateList.valueOf(color)
    }

    @Throws(IOException::class)
    fun load(path: String) {
        // Missing or non-numeric duration falls back to 0, and missing artist or title falls back
        // to a fixed placeholder; "215000" ms gives 215 seconds.
        retriever.setDataSource(path)
        val music = Music(
            path,
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.div(1000) ?: 0,
            retriever.embeddedPicture,
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: "未知",
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: "未知"
        )

        slider.setValue(0f)
        // An unknown duration (0) would make an empty range, so the slider then spans one second.
        slider.valueTo = music.duration.toFloat().coerceAtLeast(1f)
        // Title and author are joined into the title view; the separate author view is left as it
        // was.
        title.text = "${music.title} - ${music.author}"

        // Coil decodes the embedded cover bytes and loads them into the icon in the background;
        // without a cover, a bundled placeholder drawable is shown instead.
        if (music.picture != null) {
            Coil.imageLoader(icon.context).enqueue(
                ImageRequest.Builder(icon.context)
                    .data(music.picture)
                    .target(icon)
                    .build()
            )
        } else {
            Coil.imageLoader(icon.context).enqueue(
                ImageRequest.Builder(icon.context)
                    .data(R.drawable.empty_music)
                    .target(icon)
                    .build()
            )
        }

        // The player is prepared last, after the slider range and labels are set, so its callbacks
        // find the view ready for this track.
        mPlayer.prepare(music)
    }

    fun setTrackHeight(height: Int) {
        slider.setTrackHeight(height)
    }

    fun start() = mPlayer.start()

    fun pause() = mPlayer.pause()

    fun stop() = mPlayer.stop()

    fun reset() = mPlayer.reset()

    /**
     * Takes milliseconds, the same unit the slider listener passes after multiplying seconds by
     * 1000.
     */
    fun seekTo(position: Int) = mPlayer.seekTo(position)

    /**
     * Returns the player position as text formatted by TimeUtil.toMinSec rather than as a number.
     */
    fun getCurrentPosition(): String = TimeUtil.toMinSec(mPlayer.currentPosition)

    fun getDuration(): String = TimeUtil.toMinSec(mPlayer.duration)

    fun setOnDownloadClickListener(listener: OnDownloadClickListener?) {
        this.listener = listener
    }

    @Suppress("DEPRECATION")
    private fun requestAudioFocus() {
        // The null listener means later focus changes are not reported to this view.
        audioManager?.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    @Suppress("DEPRECATION")
    private fun abandonAudioFocus() {
        audioManager?.abandonAudioFocus(null)
    }

    /**
     * Audio focus and native resources are freed before the superclass handles the detach.
     */
    override fun onDetachedFromWindow() {
        abandonAudioFocus()
        retriever.release()
        mPlayer.release()
        super.onDetachedFromWindow()
    }
}
