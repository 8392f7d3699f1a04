package transfer

import com.nortano.app.ui.transfer.TransferReceiveActivity
import okhttp3.Request
import org.json.JSONArray
import transfer2.SharedFile
import java.io.File

/** Reads the sender's `/list` JSON array of {name, size, url}. */
fun fetchFileList(act: TransferReceiveActivity, baseUrl: String): List<SharedFile> {
    val body = act.httpClient.newCall(Request.Builder().url("$baseUrl/list").build()).execute().use { response ->
        if (!response.isSuccessful) return emptyList()
        response.body?.string().orEmpty()
    }
    val array = JSONArray(body)
    return (0 until array.length()).map { i ->
        val o = array.getJSONObject(i)
        SharedFile(o.getString("name"), o.getString("url"), o.optLong("size"))
    }
}

/** Streams [url] into [out]; false when the server does not answer 2xx. */
fun downloadToFile(act: TransferReceiveActivity, url: String, out: File): Boolean =
    act.httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
        val body = response.body
        if (!response.isSuccessful || body == null) return false
        out.outputStream().use { body.byteStream().copyTo(it) }
        true
    }
