// Stand-in for the ImagePicker library (com.github.dhaval2404:imagepicker), which no registry here serves:
// it hands over the system's gallery pick intent for the given MIME types. Compression and the size limit
// are taken but not applied: the picked image comes back as the gallery gives it.
package com.github.dhaval2404.imagepicker

import android.content.Intent
import androidx.fragment.app.Fragment

object ImagePicker {
    const val RESULT_ERROR = 64

    fun with(fragment: Fragment) = Builder()

    fun getError(data: Intent?): String = data?.getStringExtra("extra.error") ?: "Unknown Error!"

    class Builder {
        private var mimeTypes = arrayOf("image/*")

        fun compress(maxSizeKb: Int) = this

        fun maxResultSize(width: Int, height: Int) = this

        fun galleryOnly() = this

        fun galleryMimeTypes(mimeTypes: Array<String>) = apply { this.mimeTypes = mimeTypes }

        fun createIntent(onResult: (Intent) -> Unit) {
            onResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes))
        }
    }
}
