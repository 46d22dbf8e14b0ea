// Stand-in for the SpinKit library (com.github.ybq:Android-SpinKit), which no registry here serves:
// an indeterminate progress spinner.
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class SpinKitView(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs)
