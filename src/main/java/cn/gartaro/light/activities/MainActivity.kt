/*
 * Hosts four tab fragments in one container and switches between them by hiding every fragment and
 * showing one, with the bottom bar driving the switch. onCreate adds the fragments, wires the bar,
 * may jump to a tab passed in the intent, and then starts a background version check. If an update
 * is available, the update dialog opens straight away on older Android versions, or after the
 * storage permission is granted; onRequestPermissionsResult completes that permission path. The
 * order of the fragments in mStack sets each tab's index, and the bar and both changeFragment
 * overloads rely on it.
 */
package cn.gartaro.light.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import cn.gartaro.light.R
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.request.appUpgradeRequest
import cn.gartaro.light.esdk.response.appUpgradeResponse
import cn.gartaro.light.fragments.DeviceFragment
import cn.gartaro.light.fragments.HomeFragment
import cn.gartaro.light.fragments.MessageFragment
import cn.gartaro.light.fragments.MyFragment
import cn.gartaro.light.utils.SpUtil
import cn.gartaro.light.utils.UpdateUtil
import cn.gartaro.light.widgets.BottomNavBar
import com.ashokvarma.bottomnavigation.BottomNavigationBar
import com.facebook.drawee.backends.pipeline.Fresco
import java.util.Stack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : BaseActivity() {
    private val mHomeFrag by lazy { HomeFragment() }
    private val mDeviceFrag by lazy { DeviceFragment() }
    private val mMsgFrag by lazy { MessageFragment() }
    private val mMyFrag by lazy { MyFragment() }
    /**
     * Used only as an indexed list in push order, so positions 0 to 3 pick the fragments.
     */
    private val mStack = Stack<Fragment>()
    /**
     * Assigned only when the version check reports an update; the permission callback reads it
     * later.
     */
    lateinit var updateUtil: UpdateUtil
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fresco.initialize(this)
        setContentView(R.layout.activity_main)
        initFragment()
        initBottomNav()
        val tab = intent.getIntExtra("tab", 0)
        // The stack holds four fragments, so only positions below 4 are shown. Anything else
        // leaves the default fragment state from initFragment.
        if (tab < 4) {
            changeFragment(tab)
            changeNavBar(tab)
        }
        // Check for a new version in the background, then offer the update on the main thread
        MainScope().launch {
            // Starts as a default response, so there is still a value to test if the block inside
            // withExc does not assign it.
            var updateInfo = appUpgradeResponse()
            withExc {
                withContext(Dispatchers.IO) {
                    // The token is set before the request is built, and all of it runs off the
                    // main thread.
                    GartaRo.i().setToken(this@MainActivity)
                    val request = appUpgradeRequest()
                    request.current = "1.1.20"
                    request.name = "ZhiYun-Android-APP"
                    // phoneID is filled with the stored access token.
                    request.phoneID = SpUtil.getUserInfo(this@MainActivity).accessToken
                    updateInfo = GartaRo.i().checkNewVersion(request)
                }
            }
            withContext(Dispatchers.Main) {
                // With no update available, nothing else happens.
                if (!updateInfo.available) return@withContext
                updateUtil = UpdateUtil(
                    this@MainActivity,
                    updateInfo.downloadURL(),
                    updateInfo.version
                )
                // Below API 23, storage permission is granted at install, so the dialog opens at
                // once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    updateUtil.showUpdateDialog()
                    return@withContext
                }
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // Request code 1 matches the branch in onRequestPermissionsResult, which then
                    // opens the dialog.
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1
                    )
                } else {
                    updateUtil.showUpdateDialog()
                }
            }
        }
    }

    private fun initBottomNav() {
        findViewById<BottomNavBar>(R.id.mBottomNavBar).setTabSelectedListener(object : BottomNavigationBar.OnTabSelectedListener {
            override fun onTabReselected(position: Int) {
            }

            // The bar's position is used directly as the mStack index; reselecting or unselecting
            // a tab does nothing.
            override fun onTabSelected(position: Int) {
                changeFragment(position)
            }

            override fun onTabUnselected(position: Int) {
            }

        })
    }


    private fun initFragment() {
        // All four fragments are added once. Tab switches only hide and show them, so each keeps
        // its view state.
        supportFragmentManager.beginTransaction().let { trans ->
            trans.add(R.id.mContainer, mHomeFrag)
            trans.add(R.id.mContainer, mDeviceFrag)
            trans.add(R.id.mContainer, mMsgFrag)
            trans.add(R.id.mContainer, mMyFrag)
            trans.commit()
        }
        // The push order sets the tab index: 0 is the home tab, 1 the device tab, 2 the message tab,
        // 3 the "my" tab. Keep it in step with the bottom bar.
        mStack.add(mHomeFrag)
        mStack.add(mDeviceFrag)
        mStack.add(mMsgFrag)
        mStack.add(mMyFrag)
    }

    fun changeNavBar(position: Int) {
        findViewById<BottomNavBar>(R.id.mBottomNavBar).selectTab(position)
    }

    /**
     * Hides all four fragments, including the one showing now, and then shows the chosen one in
     * the same transaction. For example, position 2 leaves only the message fragment visible.
     */
    fun changeFragment(position: Int) {
        supportFragmentManager.beginTransaction().let { trans ->
            for (fragment in mStack) {
                trans.hide(fragment)
            }
            trans.show(mStack[position])
            trans.commit()
        }
    }

    fun setUnReadNum(unreadNum: Int) {
        // Forwards the count to the "my" fragment whichever tab is showing.
        mMyFrag.setUnReadMessage(unreadNum)
    }

    fun setLightNum(lightNum: Int) {
        mMyFrag.setLightNum(lightNum)
    }

    /**
     * Switches tabs like the one-argument overload, and when the device tab (1) is chosen it also
     * passes type to its refresh.
     */
    fun changeFragment(position: Int, type: Int) {
        supportFragmentManager.beginTransaction().let { trans ->
            for (fragment in mStack) {
                trans.hide(fragment)
            }
            trans.show(mStack[position])
            trans.commit()
            // refresh is called right after commit, which only schedules the transaction.
            if (position == 1) {
                mDeviceFrag.refresh(type)
            }
        }
    }

    override fun onDestroy() {
        // The receiver is unregistered only when it was set, before super.onDestroy runs.
        if (mupdateReceiver != null) {
            unregisterReceiver(mupdateReceiver)
        }
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Request code 1 comes from the storage request in onCreate, and its result leads to
            // the update dialog.
            1 -> updateUtil.showUpdateDialog()
            else -> {
            }
        }
    }
}
