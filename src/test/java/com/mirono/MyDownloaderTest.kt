/*
 * Checks that MyDownloader fetches every queued URL into its own target file from a local
 * MockWebServer, polling until both files hold their full bodies.
 */
package com.mirono

import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyDownloaderTest {
    @Test
    fun downloadsEachQueuedUrlIntoItsFile() {
        MockWebServer().use { server ->
            server.dispatcher = object : Dispatcher() {
                // Each body names the requested path, so a file holding another URL's body would
                // fail the text check.
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody("body of ${request.path}")
            }
            val folder = Files.createTempDirectory("downloads").toFile()
            val downloader = MyDownloader(RuntimeEnvironment.getApplication())
            downloader.new(server.url("/a.txt").toString(), "$folder/a.txt")
            // The sub folder does not exist yet, so the downloader has to create missing parent
            // folders.
            downloader.new(server.url("/b.txt").toString(), "$folder/sub/b.txt")

            val a = File(folder, "a.txt")
            val b = File(folder, "sub/b.txt")
            // Both bodies are 14 characters long, so waiting on length means neither file is read
            // while still partly written.
            waitFor { a.length() == 14L && b.length() == 14L }
            assertEquals("body of /a.txt", a.readText())
            assertEquals("body of /b.txt", b.readText())
        }
    }
}
