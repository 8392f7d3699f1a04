package json

import com.google.gson.Gson

/** Gson reader taking the target class first. */
class JsonMapper(val kind: Int) {
    fun fromJson(type: Class<*>, json: String): Any? = Gson().fromJson(json, type)
}
