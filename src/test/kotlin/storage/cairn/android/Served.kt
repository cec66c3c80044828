/*
 * Sets up a temporary tree and a StandInServer over it for one test, after signing the app out.
 * Tests open it in a use block: construct it, call signIn through Model if needed, then act. close
 * then runs even when an assertion fails. close waits for uploads to end and drains the main
 * looper before stopping the server.
 */
package storage.cairn.android

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import storage.cairn.server.StandInServer

/**
 * A stand-in server on a fresh tree: folder "photos" (writable, with a picture, a text file, a
 * video and a subfolder) and "docs" (read only). Signed out before, so each test starts clean.
 */
class Served : AutoCloseable {
    /**
     * A new temporary directory for each instance, so the trees of different tests never mix.
     */
    val root: Path = Files.createTempDirectory("served")
    val server: StandInServer

    init {
        runBlocking { Model.signOut() }
        Files.createDirectories(root.resolve("photos/trip"))
        Files.createDirectories(root.resolve("docs"))
        Files.write(root.resolve("photos/pic.png"), PNG)
        Files.writeString(root.resolve("photos/notes.txt"), "hello")
        Files.write(root.resolve("photos/clip.mp4"), ByteArray(64))
        Files.writeString(root.resolve("photos/trip/day.txt"), "day one")
        Files.writeString(root.resolve("docs/read.txt"), "read only")
        // Port 0 picks a free port. "docs" is passed as read only, and "ann" is the user the tests
        // expect back from the server.
        server = StandInServer.start(root, "ann", TOKEN, 0, setOf("docs"))
    }

    fun signIn() = runBlocking { Model.signIn(server.url(), TOKEN, "test phone") }

    override fun close() {
        // Model's collectors resume on the main looper, whose queue Robolectric drops between
        // tests: let the uploader end and the looper run first, so that none is lost.
        val end = System.currentTimeMillis() + 30_000
        // Polls every 20 ms for at most 30 s; after that the looper is drained and the server
        // stopped whether or not the upload has ended.
        while (Uploader.uploading.value && System.currentTimeMillis() < end) Thread.sleep(20)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        server.stop()
    }

    companion object {
        const val TOKEN = "secret"

        /** A 2×2 red PNG. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg=="
        )
    }
}
