package com.selvivia.forcescore.helpers

import com.selvivia.forcescore.repository.StubHosts
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/**
 * The replacement server of stubs/, run as its own process on a free port over a copy of stubs/data
 * that [editData] may change first; every host of the app then goes to it.
 */
class StubServerProcess(editData: (File) -> Unit = {}) : AutoCloseable {
    private val root = File(System.getProperty("basedir") ?: ".")
    val data: File = Files.createTempDirectory("stub-data").toFile().also { File(root, "stubs/data").copyRecursively(it) }
    val port = freePort()
    private val process: Process

    init {
        val jar = File(root, "stubs/target/forces-stubs.jar")
        if (!jar.isFile) {
            ProcessBuilder("mvn", "-B", "-q", "-o", "-f", File(root, "stubs/pom.xml").path, "package").inheritIO().start().waitFor()
        }
        editData(data)
        process = ProcessBuilder("java", "-jar", jar.path, "$port", data.path).redirectErrorStream(true)
            .redirectOutput(File(data, "server.log")).start()
        val deadline = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("localhost", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "stub server did not start" }
            Thread.sleep(200)
        }
        System.setProperty(StubHosts.PROPERTY, "http://localhost:$port")
    }

    override fun close() {
        process.destroy()
        process.waitFor()
        data.deleteRecursively()
    }

    companion object {
        fun freePort(): Int = ServerSocket(0).use { it.localPort }
    }
}
