// Stand-in for the ActionBarEx library (per.goweii.actionbarex), which no registry here serves:
// a bar that shows a title in its titleTextView.
package per.goweii.actionbarex.common

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class ActionBarCommon(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val titleTextView = TextView(context).apply { textSize = 20f }

    init {
        gravity = Gravity.CENTER
        addView(titleTextView)
    }
}
