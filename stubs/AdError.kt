// Stand-in for the ad SDK's error (com.qq.e), which is not rebuilt here.
package com.qq.e.comm.util

class AdError(errorCode: Int, errorMsg: String)
