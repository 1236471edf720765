/*
 * Stores typed values in one private SharedPreferences file named "PRE", and serialized objects in
 * files at given paths. Plain types go straight to the matching SharedPreferences call, while
 * doubles and lists are turned into strings and parsed back on read. Each key must therefore be
 * read with the getter matching its writer, since SharedPreferences throws ClassCastException when
 * the stored type differs. Every write uses apply(), which updates memory at once and saves to
 * disk in the background.
 */
package com.obravik.utils

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class TinyDB(var mContext: Context) {
    var preferences: SharedPreferences = mContext.getSharedPreferences("PRE", Context.MODE_PRIVATE)
    /**
     * A missing key reads as 0, just as getLong, getFloat and getBoolean return 0L, 0f and false,
     * so a stored zero cannot be told apart from absence.
     */
    fun getInt(key: String?): Int {
        return preferences.getInt(key, 0)
    }

    fun putInt(key: String?, value: Int) {
        val editor = preferences.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun getLong(key: String?): Long {
        return preferences.getLong(key, 0L)
    }

    fun putLong(key: String?, value: Long) {
        val editor = preferences.edit()
        editor.putLong(key, value)
        editor.apply()
    }

    fun getString(key: String?): String? {
        return preferences.getString(key, "")
    }


    fun putString(key: String?, value: String?) {
        val editor = preferences.edit()
        editor.putString(key, value)
        editor.apply()
    }


    fun getDouble(key: String?): Double {
        val number = getString(key)
        // A missing key gives "", which fails to parse and falls through to 0.0; a value written
        // by putDouble, such as 2.5 stored as "2.5", parses back.
        try {
            return number!!.toDouble()
        } catch (e: NumberFormatException) {
        }
        return 0.0
    }

    fun putDouble(key: String?, value: Double) {
        putString(key, value.toString())
    }

    /**
     * Items are joined with a multi-character separator, so an item containing that separator
     * comes back split into several items.
     */
    fun putList(key: String?, array: ArrayList<String>) {
        val editor = preferences.edit()
        val values: Array<String> = array.toTypedArray()
        editor.putString(key, TextUtils.join("‚‗‚", values))
        editor.apply()
    }

    fun getList(key: String?): ArrayList<String> {
        // TextUtils.split returns an empty array for "", so a missing key or a saved empty list
        // reads back as an empty list.
        return ArrayList(listOf(*TextUtils.split(preferences.getString(key, ""), "‚‗‚")))
    }



    fun putListInt(key: String?, array: ArrayList<Int>, context: Context?) {
        val editor = preferences.edit()
        val values: Array<Int> = array.toTypedArray()
        editor.putString(key, TextUtils.join("‚‗‚", values))
        editor.apply()
    }

    fun getListInt(key: String?, context: Context?): ArrayList<Int> {
        // Each piece goes through toInt, so a non-numeric piece throws NumberFormatException.
        val stringList: ArrayList<String> = ArrayList(listOf(*TextUtils.split(preferences.getString(key, ""), "‚‗‚")))
        val newList = ArrayList<Int>()
        for (value in stringList) {
            newList.add(value.toInt())
        }
        return newList
    }


    fun putListBoolean(key: String?, array: ArrayList<Boolean>) {
        val toSave: ArrayList<String> = ArrayList()
        for (value in array) {
            if (value == true) {
                toSave.add("true")
            } else {
                toSave.add("false")
            }
        }
        putList(key, toSave)
    }

    fun getListBoolean(key: String?): ArrayList<Boolean> {
        val array: ArrayList<String> = getList(key)
        val newArray: ArrayList<Boolean> = ArrayList()
        for (value in array) {
            // Any string other than "true" maps to false.
            when (value) {
                "true" -> {
                    newArray.add(true)
                }
                else -> {
                    newArray.add(false)
                }
            }
        }
        return newArray
    }

    fun putBoolean(key: String?, value: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun getBoolean(key: String?): Boolean {
        return preferences.getBoolean(key, false)
    }

    fun putFloat(key: String?, value: Float) {
        val editor = preferences.edit()
        editor.putFloat(key, value)
        editor.apply()
    }

    fun getFloat(key: String?): Float {
        return preferences.getFloat(key, 0f)
    }



    /**
     * Writes obj with Java serialization, so obj and everything it references must be
     * Serializable. Any failure, including NotSerializableException, is only printed and not
     * rethrown.
     */
    fun saveBinary(filePath: String?, obj: Any?) {

        try {
            val fos = FileOutputStream(filePath)
            val oos = ObjectOutputStream(fos)
            oos.writeObject(obj)
            fos.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when the file is missing or unreadable, when it holds a class not on the
     * classpath, or when the saved object was itself null.
     */
    fun loadBinary(filePath: String?): Any? {
        var obj: Any? = null
        try {
            val fis = FileInputStream(filePath)
            val ois = ObjectInputStream(fis)
            obj = ois.readObject()
            fis.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        return obj
    }

    fun remove(key: String?) {
        val editor = preferences.edit()
        editor.remove(key)
        editor.apply()
    }

    fun clear() {
        val editor = preferences.edit()
        editor.clear()
        editor.apply()
    }

    val all: Map<String, *>
        get() = preferences.all

    /**
     * SharedPreferences holds listeners weakly, so the caller must keep its own reference or the
     * listener may stop firing.
     */
    fun registerOnSharedPreferenceChangeListener(eventListener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        preferences.registerOnSharedPreferenceChangeListener(eventListener)
    }

    fun unregisterOnSharedPreferenceChangeListener(eventListener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        preferences.unregisterOnSharedPreferenceChangeListener(eventListener)
    }

}
