/*
 * Holds a fixed text in LiveData, exposed read-only, which the home screen observes but ignores.
 */
package com.gallabex.zitisaomiao.page1

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
    val text: LiveData<String> = _text
}
