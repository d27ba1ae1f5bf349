/*
 * Shows the profile tab. It fills the user's name, phone and avatar from the info SpUtil stores,
 * and opens other activities when its rows are tapped. onResume reloads the name and avatar, so
 * what is shown matches the stored info each time the tab becomes active. Two public setters let
 * outside code write the unread-message count and the light count into their labels.
 */
package cn.gartaro.light.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import cn.gartaro.light.R
import cn.gartaro.light.activities.AboutActivity
import cn.gartaro.light.activities.DeviceControlHistoryActivity
import cn.gartaro.light.activities.ManualActivity
import cn.gartaro.light.activities.ReportActivity
import cn.gartaro.light.activities.UserInfoActivity
import cn.gartaro.light.utils.SpUtil

import com.facebook.drawee.view.SimpleDraweeView

class MyFragment : Fragment() { 

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.fragment_my, null)
        return v
    }

    override fun onResume() {
        super.onResume()
        // This re-reads stored user info on every resume, not only once, so values stored while
        // another activity was open appear when the user returns.
        var userInfo = SpUtil.getUserInfo(requireActivity())
        requireView().findViewById<TextView>(R.id.mTvUserName).text = userInfo.nickName;
        requireView().findViewById<SimpleDraweeView>(R.id.mIvHeadImage).setImageURI(userInfo.avatar)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onResume runs after this and sets the name again. The phone is set only here.
        requireView().findViewById<TextView>(R.id.mTvUserName).text = SpUtil.getUserInfo(requireActivity()).nickName;
        requireView().findViewById<TextView>(R.id.mTvPhone).text = SpUtil.getUserInfo(requireActivity()).phone;

        requireView().findViewById<TextView>(R.id.mTvHowToUse).setOnClickListener {
            val intent = Intent(requireActivity(), ManualActivity::class.java)
            startActivity(intent)
        }

        requireView().findViewById<TextView>(R.id.mTvReport).setOnClickListener {
            val intent = Intent(requireActivity(), ReportActivity::class.java)
            startActivity(intent)
        }

        // Tapping either this row or the profile layout below opens UserInfoActivity through
        // goProfileActivity.
        requireView().findViewById<TextView>(R.id.mTvInfo).setOnClickListener {
            goProfileActivity();
        }

        requireView().findViewById<TextView>(R.id.mTvAbout).setOnClickListener {
            val intent = Intent(requireActivity(), AboutActivity::class.java)
            startActivity(intent)
        }

        requireView().findViewById<LinearLayout>(R.id.mProfileLayout).setOnClickListener {
            goProfileActivity()
        }

        requireView().findViewById<TextView>(R.id.mTvHistory).setOnClickListener {
            val intent = Intent(requireActivity(), DeviceControlHistoryActivity::class.java)
            startActivity(intent)
        }



    }

    private fun goProfileActivity(){
        val intent = Intent(requireActivity(), UserInfoActivity::class.java)
        startActivity(intent)
    }

    /**
     * Outside code calls this to show the count as plain decimal text, so 3 appears as "3". It
     * throws if the fragment's view has not been created yet, because requireView needs a view.
     */
    fun setUnReadMessage(unreadNum: Int){
        requireView().findViewById<TextView>(R.id.mTvUnReadNum).text =  "$unreadNum";
    }

    /**
     * This works the same way as setUnReadMessage, but writes into the light-count label. It also
     * needs the view to exist first.
     */
    fun setLightNum(lightNum: Int){
        requireView().findViewById<TextView>(R.id.mTvLightNum).text =  "$lightNum";
    }
}
