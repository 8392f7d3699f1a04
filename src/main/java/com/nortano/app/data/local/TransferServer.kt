/*
 * Serves the entries in files over plain HTTP on the local network. An HTML index and a JSON list
 * both link each entry as /f/ followed by its index, and sendFile streams that entry from a File
 * or from a content Uri. Every response sends Connection: close, so each connection carries one
 * response. appContext must be set before Uri entries can be opened; without it they get a 404.
 * resolveServerUrl builds the address clients open from the bound port.
 */
package com.nortano.app.data.local

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.util.Collections

/** LAN HTTP server that shares the selected files. */
object TransferServer {

    /**
     * File descriptor entry in the file source: read from [file] when set,
     * otherwise from [uri] through the content resolver.
     */
    data class Entry(
        val name: String,
        val sizeBytes: Long,
        val file: File? = null,
        val uri: Uri? = null,
    )

    /** Port the listener bound to. 0 until the server has been started. */
    @Volatile var port: Int = 0
    var serverSocket: ServerSocket? = null

    /**
     * An entry's position in this list is the number in its /f/ link, so replacing the list
     * changes what existing links point to.
     */
    var files: List<Entry> = emptyList()

    var appContext: Context? = null

    /** Where resolveServerUrl reads the network interfaces from. */
    var interfaces: () -> List<NetworkInterface> = { Collections.list(NetworkInterface.getNetworkInterfaces()) }

    /**
     * LAN URL (http://address:port), preferring a wlan interface. Empty while
     * no port is bound.
     */
    fun resolveServerUrl(): String {
        // Without a bound port there is no usable URL, so callers get an empty string.
        if (port <= 0) return ""
        // If listing the interfaces throws or returns null, the result is an empty candidate list.
        val candidates = runCatching {
            interfaces()
        }.getOrDefault(emptyList())

        // Despite its name, this holds the first usable address from any interface. It is used
        // only when no wlan interface has an address.
        var wlan = ""
        for (iface in candidates) {
            if (!iface.isUp || iface.isLoopback) continue
            val addrs = iface.inetAddresses
            while (addrs.hasMoreElements()) {
                val addr = addrs.nextElement()
                if (addr !is Inet4Address || addr.isLoopbackAddress) continue
                val host = addr.hostAddress ?: continue
                if (host.startsWith("169.254.")) continue // skip APIPA
                if (iface.name.startsWith("wlan")) {
                    return "http://$host:$port"
                }
                if (wlan.isEmpty()) wlan = host
            }
        }
        // With no IPv4 address at all there is no usable URL.
        return if (wlan.isEmpty()) "" else "http://$wlan:$port"
    }

    /** Escapes quotes and backslashes and turns newlines into spaces. */
    fun escapeText(s: String): String {
        // The output fits inside a JSON string. For HTML, the caller adds entity escaping on top.
        val sb = StringBuilder()
        for (ch in s) {
            when (ch) {
                '\n' -> sb.append(" ")
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /** HTML page listing the shared files with their download links and sizes. */
    fun buildIndexHtml(): String {
        val sb = StringBuilder("<!doctype html><meta name=viewport content=\"width=device-width,initial-scale=1\"><title>NortaNo Transfer</title><body style=\"background:#101114;color:#fff;font-family:sans-serif;padding:24px\"><h2>NortaNo Transfer</h2>")
        sb.append("<p style=\"color:#b3b3b3\">${files.size} file(s) ready</p><ul>")
        files.forEachIndexed { index, entry ->
            sb.append("<li style=\"margin:12px 0\"><a style=\"color:#2def96\" href=\"/f/$index\">")
            // &, < and > are replaced so names show as text, not markup. & is replaced first so
            // the ampersands added by the later replacements are not escaped again.
            sb.append(
                escapeText(entry.name)
                    .replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
            )
            sb.append("</a> <span style=\"color:#808080\">")
            val size = entry.sizeBytes
            val sizeText = if (size <= 0L) {
                "0B"
            } else {
                val units = listOf("B", "KB", "MB", "GB", "TB")
                var value = size.toDouble()
                var unit = 0
                // Divides by 1024 until the value is below 1024 or TB is reached. For example,
                // 1,572,864 bytes becomes 1.5 in the MB unit, shown as 1.5MB.
                while (value >= 1024.0 && unit < units.lastIndex) {
                    value /= 1024
                    unit++
                }
                // Plain bytes stay an exact integer. Larger units get one decimal through
                // String.format with the default locale.
                if (unit == 0) "${size}B" else String.format("%.1f%s", value, units[unit])
            }
            sb.append(sizeText)
            sb.append("</span></li>")
        }
        return sb.append("</ul></body>").toString()
    }

    /** JSON array of the shared files: name, size and download path. */
    fun buildFileListJson(): String {
        val sb = StringBuilder("[")
        // Entries are separated by commas, and each entry's index also forms its /f/ path.
        files.forEachIndexed { index, entry ->
            if (index > 0) {
                sb.append(",")
            }
            sb.append("{\"name\":\"")
            sb.append(escapeText(entry.name))
            sb.append("\",\"size\":")
            sb.append(entry.sizeBytes)
            sb.append(",\"url\":\"/f/")
            sb.append(index)
            sb.append("\"}")
        }
        return sb.append("]").toString()
    }

    /**
     * Reads one request line without the line break. Returns null at end of
     * stream with nothing read, or when the line exceeds 8192 characters.
     */
    fun readLine(input: BufferedInputStream): String? {
        val sb = StringBuilder()
        // Reads one byte at a time so nothing past the line break is taken from the stream. Each
        // byte becomes one char, so only single-byte text comes through unchanged.
        do {
            val b = input.read()
            if (b == -1) {
                return if (sb.isNotEmpty()) sb.toString() else null
            }
            if (b == '\n'.code) {
                // A trailing \r is dropped, so CRLF and bare LF endings give the same line.
                return sb.toString().trimEnd('\r')
            }
            sb.append(b.toChar())
        } while (sb.length <= 8192)
        return null
    }

    /** Sends file bytes. [headOnly] skips the body (for HEAD requests). */
    fun sendFile(out: BufferedOutputStream, f: Entry, headOnly: Boolean) {
        val name = f.name

        // Any failure to open the source, such as a missing file or a Uri that cannot be read,
        // becomes null and then a 404.
        val input: InputStream? = try {
            val cr = appContext?.contentResolver
            when {
                f.file != null -> FileInputStream(f.file)
                f.uri != null && cr != null -> cr.openInputStream(f.uri)
                else -> null
            }
        } catch (e: Throwable) { null }

        if (input == null) {
            sendTextResponse(out, 404, "Not Found", "text/plain; charset=utf-8", "Unreadable")
            return
        }

        input.use { inputStream ->
            val body = if (f.sizeBytes > 0L) f.sizeBytes else 0L
            // Double quotes become apostrophes so the name cannot end the quoted filename
            // parameter early.
            val safeName = name.replace("\"", "'")
            // Every file is announced as video/mp4.
            val headers = buildString {
                append("HTTP/1.1 200 OK\r\n")
                append("Content-Type: video/mp4\r\n")
                append("Content-Disposition: attachment; filename=\"${safeName}\"\r\n")
                // Content-Length is sent only when the size is known and positive. Otherwise the
                // client reads until the connection closes.
                if (body > 0) append("Content-Length: $body\r\n")
                append("Cache-Control: no-store\r\n")
                append("Connection: close\r\n")
                append("\r\n")
            }
            out.write(headers.toByteArray())
            out.flush()

            // Returning inside use still closes the input stream.
            if (headOnly) return

            val buf = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val r = inputStream.read(buf)
                // read returns -1 at the end of the stream, and a result of 0 is treated as the
                // end too.
                if (r <= 0) break
                out.write(buf, 0, r)
                // The check total % 4 MiB < r is true exactly when this chunk crossed a 4 MiB
                // boundary. With 64 KiB reads, a total of 4,194,304 leaves remainder 0, which is
                // below 65,536.
                total += r
                // Flush about every 4 MiB.
                if (total % (4 * 1024 * 1024L) < r) out.flush()
            }
            // The last flush sends whatever is left after the last 4 MiB boundary.
            out.flush()
            Log.d("TransferServer", "sent $name ($total bytes)")
        }
    }

    fun sendTextResponse(
        out: BufferedOutputStream,
        code: Int,
        reason: String,
        contentType: String,
        body: String,
    ) {
        // Content-Length uses the count of encoded UTF-8 bytes, not characters, so bodies with
        // non-ASCII text get the right length.
        val bodyBytes = body.toByteArray()
        val header = buildString {
            append("HTTP/1.1 $code $reason\r\n")
            append("Content-Type: $contentType\r\n")
            append("Content-Length: ${bodyBytes.size}\r\n")
            append("Cache-Control: no-store\r\n")
            append("Connection: close\r\n")
            append("\r\n")
        }
        out.write(header.toByteArray())
        out.write(bodyBytes)
        out.flush()
    }
}
