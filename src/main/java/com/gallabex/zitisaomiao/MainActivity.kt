/*
 * Inflates the main layout and lets callers hide or show its bottom navigation bar, found once in
 * onCreate.
 */
package com.gallabex.zitisaomiao

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {
    var isShowing = false
    private lateinit var navView: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The visibility methods need this lookup first; earlier calls throw on the uninitialized
        // lateinit.
        navView = findViewById(R.id.nav_view)
    }

    fun hideBottomNavigationView() {
        navView.visibility = View.GONE
    }

    fun showBottomNavigationView() {
        navView.visibility = View.VISIBLE
    }
}
