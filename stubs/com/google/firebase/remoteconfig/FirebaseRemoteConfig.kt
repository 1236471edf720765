// Stand-in for Firebase Remote Config (firebase-config is not served here): the values are the defaults
// given to setDefaultsAsync; there is no server, so fetchAndActivate completes unsuccessfully.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import android.content.res.XmlResourceParser
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    // Reads a defaults XML: <defaultsMap><entry><key>..</key><value>..</value></entry></defaultsMap>
    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val parser = ActivityThread.currentApplication().resources.getXml(resourceId)
        var tag: String? = null
        var key = ""
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlResourceParser.START_TAG -> {
                    tag = parser.name
                    if (tag == "entry") key = ""
                    if (tag == "value") defaults[key] = ""
                }
                XmlResourceParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value") defaults[key] = parser.text.trim()
                XmlResourceParser.END_TAG -> tag = null
            }
        }
        parser.close()
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(values: Map<String, Any>): Task<Void?> {
        values.forEach { (key, value) -> defaults[key] = value.toString() }
        return Tasks.forResult(null)
    }

    /**
     * Always fails in this stub, so values stay at their defaults. The real call fetches from the
     * server and activates new values.
     */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forException(IllegalStateException("No Remote Config server"))

    fun getString(key: String): String = defaults[key] ?: ""

    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L

    fun getBoolean(key: String): Boolean = getString(key).lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    companion object {
        private val instance = FirebaseRemoteConfig()
        fun getInstance() = instance
    }
}

// There is no server to fetch from, so the fetch settings change nothing
class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        fun setMinimumFetchIntervalInSeconds(seconds: Long) = this
        fun setFetchTimeoutInSeconds(seconds: Long) = this
        fun build() = FirebaseRemoteConfigSettings()
    }
}
