// Stand-in for the banner of the ad SDK (com.qq.e), which is not rebuilt here: an empty view whose
// loadAD() tells its listener that no ad came.
package com.qq.e.ads.banner2

import android.app.Activity
import android.util.Log
import android.widget.FrameLayout
import com.qq.e.comm.util.AdError

interface UnifiedBannerADListener {
    fun onNoAD(adError: AdError?)
    fun onADReceive()
    fun onADExposure()
    fun onADClosed()
    fun onADClicked()
    fun onADLeftApplication()
}

class UnifiedBannerView(activity: Activity?, private val posId: String, private val listener: UnifiedBannerADListener) :
    FrameLayout(activity!!) {
    fun loadAD() {
        Log.d("UnifiedBannerView", "loadAD $posId")
        listener.onNoAD(AdError(5004, "no ad in this stand-in"))
    }
}
