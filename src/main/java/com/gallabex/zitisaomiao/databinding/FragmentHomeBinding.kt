package com.gallabex.zitisaomiao.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.gallabex.zitisaomiao.R

/** Written by hand: the view binding that the Android Gradle plugin would generate for fragment_home. */
class FragmentHomeBinding private constructor(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentHomeBinding(inflater.inflate(R.layout.fragment_home, parent, attachToParent))
    }
}
