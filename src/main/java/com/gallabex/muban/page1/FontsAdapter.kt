/*
 * Shows font candidates in a RecyclerView, one card per item of the list given to the constructor,
 * read by position and never changed here. Binding a card fills in the font name, a match
 * percentage whose number is drawn in red, and an image decoded from a Base64 string and handed to
 * Glide. Tapping a card copies that font name to the clipboard and shows a toast.
 */
package com.gallabex.muban.page1

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gallabex.zitisaomiao.R

class FontsAdapter(private val fontList: List<ShangseFragment.FontItem>) :
    RecyclerView.Adapter<FontsAdapter.FontViewHolder>() {

    class FontViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val fontName: TextView = view.findViewById(R.id.fontName)
        val fontImage: ImageView = view.findViewById(R.id.fontImage)
        val matchPercentage: TextView = view.findViewById(R.id.matchPercentage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_font_card, parent, false)
        return FontViewHolder(view)
    }

    override fun onBindViewHolder(holder: FontViewHolder, position: Int) {
        val fontItem = fontList[position]
        holder.fontName.text = fontItem.fontName
        // 设置匹配度文本和颜色
        val matchText = "匹配度 ${String.format("%.2f%%", fontItem.match)}"
        val spannable = SpannableString(matchText)
        // Index 4 skips the three label characters and the space, so only the number and percent
        // sign turn red; for match 87.5 the text is "匹配度 87.50%" and "87.50%" is colored.
        spannable.setSpan(ForegroundColorSpan(Color.RED), 4, matchText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        holder.matchPercentage.text = spannable
        // 处理 Base64 图片字符串，去除前缀
        val base64Image = if (fontItem.imageBase64.startsWith("data:")) {
            fontItem.imageBase64.substringAfter("base64,")
        } else {
            fontItem.imageBase64
        }
        // 解码 Base64 图片字符串并加载图片
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is caught below,
            // so the image is skipped while the name and percentage stay bound.
            val decodedString = Base64.decode(base64Image, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
            Glide.with(holder.itemView.context)
                .load(bitmap)
                .into(holder.fontImage)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            Log.d("aaa",e.toString())
        }

        // 添加点击事件监听器
        holder.itemView.setOnClickListener {
            // The listener captures the fontItem of this bind, and each rebind replaces it, so a
            // recycled card copies its current font's name.
            val clipboard = holder.itemView.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("font_name", fontItem.fontName)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(holder.itemView.context, "字体名称已复制到剪切板", Toast.LENGTH_LONG).show()
        }
    }

    override fun getItemCount(): Int {
        return fontList.size
    }
}
