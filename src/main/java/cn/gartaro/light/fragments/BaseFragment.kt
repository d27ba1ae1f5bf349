/*
 * Runs suspend work for fragments, turning its failures into short toasts, and gives typed access
 * to the hosting activity.
 */
package cn.gartaro.light.fragments

import android.widget.Toast

import androidx.fragment.app.Fragment

import cn.gartaro.light.activities.MainActivity
import cn.gartaro.light.esdk.RequestException

import java.io.IOException

open class BaseFragment: Fragment() {

    /**
     * Catch order matters: request and IO errors match before the general Exception, so each gets
     * its own message; nothing is rethrown.
     */
    protected suspend fun withExc(fn: suspend ()->Unit) {
        try {
            fn()
        } catch (e: RequestException) {
            println("Request Exception: ${e.msg}${e.apiCode}")
            Toast.makeText(activity, e.msg, Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            println("IOException: ${e.message}")
            Toast.makeText(activity, "网络错误", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            println("Unknown Exception: ${e.message}")
            Toast.makeText(activity, "未知错误", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Throws a cast exception when detached or hosted by any other activity.
     */
    val base: MainActivity get() = activity as MainActivity
}
