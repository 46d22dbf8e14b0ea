/*
 * Works as a runnable walkthrough rather than a check: it asserts nothing, reports each outcome
 * with println and returns early at each stop. Permission is granted up front so the tap on
 * yourButton leads to the picker rather than a permission request. After the pick it polls the
 * main looper until the navigation controller reaches shangseFragment, any toast is recorded, or
 * 30 seconds pass, then prints either the toast text or the results title and the name and match
 * text of every row.
 */
package com.gallabex.zitisaomiao

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import per.goweii.actionbarex.common.ActionBarCommon

/**
 * The app's start under its host, Robolectric: `mvn -B test -Dtest=Start [-Dimage=picture.png]`.
 * It launches MainActivity; with -Dimage it picks that picture on the home screen, as the gallery would
 * hand it over, and prints the screen that the app shows next.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navController = Navigation.findNavController(activity, R.id.nav_host_fragment)
        println("Started: ${navController.currentDestination?.label ?: "home"} screen")
        // Without the property the run stops after the start line.
        val image = System.getProperty("image") ?: return
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        activity.findViewById<android.view.View>(R.id.yourButton).performClick()
        // No started activity means the tap did not open the picker, which this run reports as the
        // pay page.
        val picker = shadowOf(activity).nextStartedActivityForResult ?: return println("Pay page: the free picks are used up")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(image))))
        val end = System.currentTimeMillis() + 30_000
        while (navController.currentDestination?.id != R.id.shangseFragment && ShadowToast.getTextOfLatestToast() == null &&
            System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        if (navController.currentDestination?.id != R.id.shangseFragment) return println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        println("Results: " + activity.findViewById<ActionBarCommon>(R.id.simple_action_bar_5).titleTextView.text)
        val list = activity.findViewById<RecyclerView>(R.id.fontsRecyclerView)
        // A spec of 0 is UNSPECIFIED; the 10 000 px tall layout lets the list create every row, so
        // all of them are printed.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 10_000)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println("  " + row.findViewById<TextView>(R.id.fontName).text + "  " + row.findViewById<TextView>(R.id.matchPercentage).text)
        }
    }
}
