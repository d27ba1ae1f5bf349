/*
 * Shows the home screen: an auto-playing banner, three shortcut buttons that tell the host
 * MainActivity to switch screens, and a list of the user's messages. onViewCreated sets up the
 * banner and then the rest of the view. The message list is bound to its adapter at once and
 * filled when a background fetch returns.
 */
package cn.gartaro.light.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.gartaro.light.R
import cn.gartaro.light.activities.MainActivity
import cn.gartaro.light.adapter.MsgAdapter
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.response.userMessageListResponse
import cn.gartaro.light.utils.BannerImageLoader

import com.youth.banner.Banner
import com.youth.banner.Transformer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment: Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The view is inflated without a parent. The framework then passes it to onViewCreated.
        val v = inflater.inflate(R.layout.fragment_home,null)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both helpers find views through requireView, which works only after onCreateView has
        // returned a view.
        initBanner()
        initVew()
    }

    private fun initVew(){
        // This cast fails if the fragment is hosted by any activity other than MainActivity. Each
        // button calls changeFragment with 1 and its own second value (3, 5 or 4), then calls
        // changeNavBar(1).
        val activity = requireActivity() as MainActivity
        requireView().findViewById<TextView>(R.id.mLightBtn).setOnClickListener {
            activity.changeFragment(1,3)
            activity.changeNavBar(1)
        }
        requireView().findViewById<TextView>(R.id.mPowerBtn).setOnClickListener {
            activity.changeFragment(1,5)
            activity.changeNavBar(1)
        }
        requireView().findViewById<TextView>(R.id.mFireBtn).setOnClickListener {
            activity.changeFragment(1,4)
            activity.changeNavBar(1)
        }
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager =
            LinearLayoutManager(requireActivity())
        var adapter = MsgAdapter(requireActivity());
        // This starts as an empty response so it is never null, and the IO block can reassign it.
        var nodes:userMessageListResponse = userMessageListResponse()
        // Fetch the user's messages in the background, then show them in the list
        MainScope().launch {
            activity.withLoading {
                // setToken runs before the message request. The fetch runs on the IO dispatcher,
                // and the adapter update switches back to Main, because views may only be changed
                // on the main thread.
                withContext(Dispatchers.IO){
                    GartaRo.i().setToken(requireActivity())
                    nodes = GartaRo.i().getUserMessageList(1,100,false)
                }

                withContext(Dispatchers.Main){
                    adapter.update(nodes.messages)
                }
            }
        }
        // The adapter is attached before the fetch finishes, so the list starts empty and fills in
        // when update runs.
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = adapter
    }

   private fun initBanner(){
       requireView().findViewById<Banner>(R.id.mBanner).setImageLoader(BannerImageLoader())
       requireView().findViewById<Banner>(R.id.mBanner).setImages(listOf(R.drawable.home_banner));
       requireView().findViewById<Banner>(R.id.mBanner).setBannerAnimation(Transformer.Accordion);
       requireView().findViewById<Banner>(R.id.mBanner).setDelayTime(2000);
       requireView().findViewById<Banner>(R.id.mBanner).setIndicatorGravity(7);
       // All settings must be applied before start. The banner shows one drawable and moves to the
       // next slide every 2000 ms.
       requireView().findViewById<Banner>(R.id.mBanner).start();
    }
}
