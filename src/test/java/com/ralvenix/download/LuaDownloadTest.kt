/*
 * Tests LuaDownload against a local MockWebServer that serves 300 KiB of seeded random bytes. Each
 * test starts a download into a temp folder and polls the states that the LuaFunction callback
 * collects. The tests check the written bytes, the Range request on resume, the failure reports
 * and cancellation. The server is shut down after every test.
 */
package com.ralvenix.download

import android.os.Looper
import com.luajava.LuaFunction
import com.mirono.waitFor
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LuaDownloadTest {
    /**
     * A fixed seed makes the content the same on every run and unlikely to repeat, so a shifted or
     * doubled chunk shows up as a mismatch.
     */
    private val content = Random(7).nextBytes(300 * 1024)
    private val server = MockWebServer()
    private val folder = Files.createTempDirectory("luadownload").toFile()
    private val states = mutableListOf<Map<*, *>>()
    /**
     * Every callback delivers one map; the tests read its state, file, progress, downloaded,
     * total, speed, error and message keys.
     */
    private val callback = LuaFunction { states += it[0] as Map<*, *> }

    /**
     * Serves content at /file, by ranges, slowly at /slow, whole whatever the range at /whole, and
     * cut off halfway at /drop; anything else is 404.
     */
    private fun serve(resumable: Boolean) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path !in listOf("/file", "/slow", "/whole", "/drop")) return MockResponse().setResponseCode(404)
                // A Range of "bytes=100000-" gives from = 100000; /whole ignores the header and
                // always starts at 0.
                val from = if (request.path == "/whole") 0 else request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                // A 206 status tells the client that only the requested tail follows.
                val response = MockResponse().setResponseCode(if (from > 0) 206 else 200)
                if (resumable) response.setHeader("Accept-Ranges", "bytes")
                // A HEAD answer carries only the length, plus the ranges header when resumable.
                if (request.method == "HEAD") return response.setHeader("Content-Length", content.size)
                // 16 KiB per 100 ms stretches 300 KiB to about 1.9 s, which leaves time to cancel
                // mid-transfer.
                if (request.path == "/slow") response.throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS)
                if (request.path == "/drop") response.socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY
                return response.setBody(Buffer().write(content, from, content.size - from))
            }
        }
    }

    private fun lastState() = states.lastOrNull()?.get("state")

    @After
    fun stop() = server.shutdown()

    @Test
    fun downloadReportsProgressThenSuccess() {
        serve(resumable = false)
        LuaDownload.startDownload(server.url("/file").toString(), "file.bin", folder.path, callback)
        waitFor { lastState() == "success" }
        val file = File(folder, "file.bin")
        assertEquals(file.absolutePath, states.last()["file"])
        assertArrayEquals(content, file.readBytes())
        // Every state before success must be progress, and the last one must report 100 with every
        // byte counted.
        val progress = states.dropLast(1)
        assertTrue(progress.isNotEmpty() && progress.all { it["state"] == "progress" })
        assertEquals(100, progress.last()["progress"])
        assertEquals(content.size.toLong(), progress.last()["downloaded"])
        assertEquals(content.size.toLong(), progress.last()["total"])
        assertTrue((progress.last()["speed"] as String).endsWith("/s"))
    }

    @Test
    fun downloadResumesFromTheBytesOnDisk() {
        serve(resumable = true)
        // The first 100000 bytes are already on disk, as after an interrupted download.
        val file = File(folder, "half.bin").apply { writeBytes(content.copyOf(100_000)) }
        LuaDownload.startDownload(server.url("/file").toString(), file.name, folder.path, callback)
        waitFor { lastState() == "success" }
        // The first recorded request is skipped; the second must ask only for the bytes the file
        // lacks.
        server.takeRequest()
        assertEquals("bytes=100000-", server.takeRequest().getHeader("Range"))
        assertArrayEquals(content, file.readBytes())
    }

    @Test
    fun aResumeAnsweredWithTheWholeFileReplacesTheBytesOnDisk() {
        serve(resumable = true)
        val file = File(folder, "whole.bin").apply { writeBytes(content.copyOf(100_000)) }
        LuaDownload.startDownload(server.url("/whole").toString(), file.name, folder.path, callback)
        waitFor { lastState() == "success" }
        // The server ignored the Range and sent everything from byte 0. Appending would leave
        // 100000 extra bytes at the front, so the file must hold exactly the content.
        assertArrayEquals(content, file.readBytes())
    }

    @Test
    fun aDroppedConnectionIsOneNetworkFailure() {
        serve(resumable = false)
        LuaDownload.startDownload(server.url("/drop").toString(), "drop.bin", folder.path, callback)
        waitFor { lastState() == "failure" }
        // The wait and idle give a late second failure time to arrive before the failures are
        // counted.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("NETWORK_ERROR"), states.filter { it["state"] == "failure" }.map { it["error"] })
    }

    @Test
    fun missingFileIsANetworkFailure() {
        serve(resumable = false)
        LuaDownload.startDownload(server.url("/nothing").toString(), "nothing.bin", folder.path, callback)
        waitFor { lastState() == "failure" }
        assertEquals("NETWORK_ERROR", states.last()["error"])
        // The HTTP status must appear in the failure message.
        assertTrue((states.last()["message"] as String).contains("404"))
    }

    @Test
    fun cancelReachesTheCallbackAndASecondStartIsIgnored() {
        serve(resumable = false)
        val url = server.url("/slow").toString()
        LuaDownload.startDownload(url, "slow.bin", folder.path, callback)
        val second = mutableListOf<Any?>()
        // This start uses the same URL while the first download is running, so it is ignored and
        // its callback is never called.
        LuaDownload.startDownload(url, "other.bin", folder.path, LuaFunction { second += it[0] })
        waitFor { lastState() == "progress" }
        LuaDownload.cancelDownload(url)
        waitFor { lastState() == "canceled" }
        assertTrue(second.isEmpty())
        assertTrue(File(folder, "slow.bin").length() < content.size)
    }
}
