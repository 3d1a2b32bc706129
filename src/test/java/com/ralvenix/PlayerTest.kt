/*
 * Exercises PlayerBar and PlayerFAB against Robolectric's media shadows. addMusic registers
 * metadata for the retriever and a duration for the player, and the custom retriever shadow adds
 * cover pictures. play advances the main looper's clock, so playback time and the once-a-second
 * position updates move together. Tests read the results through the views, the getters and the
 * latest dialog.
 */
package com.ralvenix

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.slider.Slider
import com.litao.slider.NiftySlider
import com.mirono.LuaActivity
import com.mirono.R
import com.mirono.waitFor
import com.ralvenix.PlayerFAB.TimeUtil
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Installs the picture-serving retriever shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerTest.ShadowRetrieverWithPicture::class])
class PlayerTest {
    /** Robolectric's retriever has no embedded pictures: this one gives those that a test registers. */
    @Implements(MediaMetadataRetriever::class)
    class ShadowRetrieverWithPicture : ShadowMediaMetadataRetriever() {
        private var path: String? = null

        @Implementation
        override fun setDataSource(path: String) {
            super.setDataSource(path)
            // Remembers the last source so that getEmbeddedPicture can look up the picture
            // registered for it.
            this.path = path
        }

        @Implementation
        fun getEmbeddedPicture(): ByteArray? = pictures[path]
    }

    companion object {
        /**
         * The shadow reads this map because it has no reference to the test instance; a path with
         * no entry yields null, meaning no cover.
         */
        val pictures = mutableMapOf<String, ByteArray>()
    }

    private val activity = Robolectric.buildActivity(LuaActivity::class.java).setup().get()

    private fun addMusic(path: String, title: String, artist: String, milliseconds: Int) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title)
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "$milliseconds")
        // MediaInfo takes the duration and a preparation delay of 0, so preparing completes at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(milliseconds, 0))
    }

    /**
     * Idling for a span moves the fake clock, so a 3500 ms span plays 3.5 s and reaches the
     * position update at 3000 ms.
     */
    private fun play(milliseconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

    private fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        // Presses or releases at the centre of the view; on a slider, that lands at about half its
        // range.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.width * 0.5f, view.height * 0.5f, 0))
    }

    /**
     * Null until a bitmap drawable is set, which lets waitFor poll before the cover arrives.
     */
    private fun centreColour(icon: ImageView) =
        (icon.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }

    @Test
    fun playerBarLoadsPlaysSeeksAndHandsOnTheDownload() {
        val cover = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        addMusic("/music/a.mp3", "Song", "Singer", 215_000)
        pictures["/music/a.mp3"] = cover
        addMusic("/music/b.mp3", "Other", "Band", 90_000)
        val bar = PlayerBar(activity)
        activity.setContentView(bar)
        val slider = bar.findViewById<NiftySlider>(R.id.player_bar_slider)
        val icon = bar.findViewById<ImageView>(R.id.player_bar_icon)
        val playPause = bar.findViewById<View>(R.id.player_bar_play_pause)

        bar.load("/music/a.mp3")
        play(0)
        assertEquals("Song - Singer", bar.findViewById<TextView>(R.id.player_bar_title).text.toString())
        assertEquals(0f, slider.valueFrom)
        // The slider counts seconds: 215000 ms of metadata gives a range of 0 to 215.
        assertEquals(215f, slider.valueTo)
        assertTrue(slider.isEnabled)
        // The cover is applied later, so the test polls for the red centre pixel.
        waitFor { centreColour(icon) == Color.RED }

        playPause.performClick()
        play(3500)
        assertEquals("0:03", bar.getCurrentPosition())
        assertEquals("3:35", bar.getDuration())
        // After 3.5 s the last once-a-second update reported 3000 ms, so the slider shows 3 and
        // the text reads 0:03, while 215 s formats as 3:35.
        assertEquals(3f, slider.value)
        playPause.performClick()
        play(5000)
        // Five more seconds while paused leave the position at 0:03.
        assertEquals("0:03", bar.getCurrentPosition())

        touch(slider, MotionEvent.ACTION_DOWN)
        touch(slider, MotionEvent.ACTION_UP)
        play(0)
        // A tap at the centre seeks to about half of 215 s, well past 3, and the position text
        // must follow the slider value.
        assertTrue(slider.value > 3f)
        assertEquals(TimeUtil.toMinSec(slider.value.toInt() * 1000), bar.getCurrentPosition())

        val clicked = mutableListOf<PlayerBar.Music?>()
        bar.setOnDownloadClickListener(object : PlayerBar.OnDownloadClickListener {
            override fun onDownloadClick(music: PlayerBar.Music?) {
                clicked += music
            }
        })
        bar.findViewById<View>(R.id.player_bar_download).performClick()
        // The download listener gets the music with its path, its duration in seconds, the cover
        // bytes, and the artist and title from the metadata.
        assertEquals(PlayerBar.Music("/music/a.mp3", 215, cover, "Singer", "Song"), clicked.single())
        bar.setOnDownloadClickListener(object : PlayerBar.OnDownloadClickListener {
            override fun onDownloadClick(music: PlayerBar.Music?) = throw IllegalStateException("disk full")
        })
        bar.findViewById<View>(R.id.player_bar_download).performClick()
        val error = ShadowDialog.getLatestDialog() as AlertDialog
        // A listener that throws must not crash the bar; its message reaches the user in a dialog.
        assertEquals("disk full", error.findViewById<TextView>(android.R.id.message)!!.text.toString())

        bar.load("/music/b.mp3")
        // With no picture registered for b, the icon must switch to this fixed colour instead of
        // keeping a's cover.
        waitFor { centreColour(icon) == Color.rgb(0x60, 0x7D, 0x8B) }
    }

    @Test
    fun playerFabDialogTogglesPlaybackAndHides() {
        // The retriever's title and artist differ from the values passed to load, and the dialog
        // must show the load arguments.
        addMusic("/music/c.mp3", "ignored", "ignored", 125_000)
        val fab = PlayerFAB(activity)
        activity.setContentView(fab)
        fab.load("Title", "Author", "/music/c.mp3")
        fab.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val text = { id: Int -> dialog.findViewById<TextView>(id)!!.text.toString() }
        assertEquals("Title", text(R.id.player_title))
        assertEquals("Author", text(R.id.player_subtitle))

        // The negative button toggles playback without closing the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        play(2500)
        assertTrue(dialog.window!!.decorView.isAttachedToWindow)
        assertEquals("0:02", text(R.id.start_text))
        // 2:05 comes from the 125000 ms that the player reports.
        assertEquals("2:05", text(R.id.end_text))
        assertEquals("0:02", fab.getCurrentPosition())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        play(3000)
        assertEquals("0:02", text(R.id.start_text))

        // The positive button hides the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        play(0)
        assertFalse(dialog.window!!.decorView.isAttachedToWindow)
    }

    @Test
    fun aMissingDurationLeavesBothSlidersWorking() {
        // Only the player knows a duration here; no retriever metadata is registered for d.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/d.mp3"), ShadowMediaPlayer.MediaInfo(5000, 0))
        val bar = PlayerBar(activity)
        val fab = PlayerFAB(activity)
        activity.setContentView(LinearLayout(activity).apply { addView(bar); addView(fab) })
        bar.load("/music/d.mp3")
        fab.load("Title", "Author", "/music/d.mp3")
        fab.performClick()
        bar.findViewById<View>(R.id.player_bar_play_pause).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        play(3500)
        for (slider in listOf(bar.findViewById<Slider>(R.id.player_bar_slider), dialog.findViewById<Slider>(R.id.player_slide)!!)) {
            // After 3.5 s both sliders must sit exactly at their maximum, whatever range the
            // missing metadata leads to, rather than beyond it.
            assertEquals(slider.valueTo, slider.value)
        }
        assertEquals("0:03", fab.getCurrentPosition())
    }
}
