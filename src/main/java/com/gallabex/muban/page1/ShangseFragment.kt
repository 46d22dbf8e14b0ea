/*
 * Shows the result of a font recognition passed as a JSON string in the "shuju" argument.
 * onViewCreated parses it, puts the top label in the action bar title, turns each confidence entry
 * into a FontItem for FontsAdapter, and reads the stored "payed" value to decide whether the
 * banner loads an ad. The fragment is its own banner listener, so the ad SDK reports back through
 * the callbacks below. onStart hides the host's bottom navigation and needs the host to be
 * MainActivity.
 */
package com.gallabex.muban.page1

import android.content.ContentValues
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gallabex.zitisaomiao.MainActivity
import com.gallabex.zitisaomiao.R
import com.gallabex.zitisaomiao.SharePayed
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError
import org.json.JSONObject
import per.goweii.actionbarex.common.ActionBarCommon

class ShangseFragment : Fragment(), UnifiedBannerADListener{
    /**
     * Only fontName, imageBase64 and match are filled from the JSON here; markdownHtml and downId
     * are always empty strings.
     */
    data class FontItem(val fontName: String, val imageBase64: String, val match: Double, val markdownHtml: String, val downId: String)
    private lateinit var recyclerView: RecyclerView
    private var bannerView:UnifiedBannerView?=null
    /**
     * Set in onViewCreated from the stored value and read only to decide whether loadAD runs.
     */
    private var payed=false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =inflater.inflate(R.layout.fragment_shangse, container, false)
        return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The JSON needs data[0] with "label" and a "confidences" array of {label, confidence},
        // and data[1] with "value" holding the image string; any missing key or index makes the
        // get calls throw JSONException.
        val shuju = arguments?.getString("shuju")

        Log.d("ziti",shuju.toString())


        // 创建 JSONObject 对象
        val jsonObject = JSONObject(shuju)

        // 获取 data 数组
        val dataArray = jsonObject.getJSONArray("data")

        // 获取第一个对象
        val firstObject = dataArray.getJSONObject(0)

        // 获取第一个对象中的 label 值
        val fontName = firstObject.getString("label")

        // 获取第一个对象中的 confidences 数组
        val confidences = firstObject.getJSONArray("confidences")

        // 获取第二个对象
        val secondObject = dataArray.getJSONObject(1)

        // 获取第二个对象中的 value 值
        val value = secondObject.getString("value")


        val actionBar = view.findViewById<ActionBarCommon>(R.id.simple_action_bar_5)
        actionBar.titleTextView.text = fontName


        // Every candidate shares the image from data[1] and scales confidence to a percentage, so
        // 0.8734 becomes 87.34, which the adapter shows as "87.34%".
        val fontList = mutableListOf<FontItem>()

        // 遍历 confidences 数组
        for (i in 0 until confidences.length()) {
            // Items keep the order of the confidences array, which is the order of the list.
            val confidenceObject = confidences.getJSONObject(i)

            // 获取 label 值
            val label = confidenceObject.getString("label")

            // 获取 confidence 值
            val confidence = confidenceObject.getDouble("confidence")

            // 创建 FontItem 对象并添加到列表中
            fontList.add(FontItem(label, value, confidence * 100, "", ""))
        }




        recyclerView = view.findViewById(R.id.fontsRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        recyclerView.adapter = FontsAdapter(fontList)

        var shangeH = SharePayed.getString("payed", requireContext())
        Log.d("aaa",shangeH.toString())
        // A missing or blank stored value counts as unpaid; any non-blank value counts as paid.
        if (shangeH.isNullOrBlank()){
            Log.d("aaa","没付费")
            payed=false
        }else{
            Log.d("aaa","付费了")
            payed=true

        }

        // The banner is created and added to the container in both cases; only the ad request
        // below depends on payment.
        bannerView = UnifiedBannerView(activity, "YOUR_BANNER_POS_ID", this)
        view.findViewById<FrameLayout>(R.id.adContainer1).addView(bannerView)
        if (!payed){
            bannerView?.loadAD()

        }
    }
    /**
     * Receiving, failing, exposure, click and close events from the banner are ignored.
     */
    override fun onADReceive() {

    }
    override fun onNoAD(adError: AdError?) {

    }
    override fun onADLeftApplication() {
        Log.i(ContentValues.TAG, "onADLeftApplication")
    }
    fun onADOpenOverlay() {
        Log.i(ContentValues.TAG, "onADOpenOverlay")
    }
    fun onADCloseOverlay() {
        Log.i(ContentValues.TAG, "onADCloseOverlay")
    }
    override fun onADExposure() {

    }
    override fun onADClicked() {

    }
    override fun onADClosed() {

    }

    override fun onStart() {
        super.onStart()
        // The cast throws ClassCastException if the fragment is hosted by any other activity;
        // since onStart runs each time the fragment becomes visible, the navigation is hidden
        // again after returning to it.
        Log.d("mmm","onStart onStart")
        (activity as MainActivity).hideBottomNavigationView()
    }
}
