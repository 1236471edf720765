// Stand-in for the ExcuseMe permission library (only on JitPack): checks runtime permissions, and asks
// for them through a headless fragment that hands the granted and denied lists to `then`.
package com.araujo.jordan.excuseme

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class ExcuseMe private constructor(private val activity: FragmentActivity) {

    class PermissionStatus(val granted: List<String>, val denied: List<String>)

    fun permissionFor(permissions: Array<String>, then: (PermissionStatus) -> Unit) {
        val fragment = PermissionFragment()
        fragment.permissions = permissions
        fragment.then = then
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitAllowingStateLoss()
    }

    class PermissionFragment : Fragment() {
        var permissions: Array<String> = emptyArray()
        var then: ((PermissionStatus) -> Unit)? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            requestPermissions(permissions, 1)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            val granted = permissions.filterIndexed { i, _ -> grantResults[i] == PackageManager.PERMISSION_GRANTED }
            then?.invoke(PermissionStatus(granted, permissions.filter { it !in granted }))
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    companion object {
        fun doWeHavePermissionFor(context: Context, vararg permissions: String) = permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        fun couldYouGive(activity: FragmentActivity) = ExcuseMe(activity)
    }
}
