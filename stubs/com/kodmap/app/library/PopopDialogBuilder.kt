/*
 * Stand-in for the kodmap image popup dialog, which no registry here serves: the builder takes
 * the setters that the app calls, and build() gives a full-screen dialog that shows the first
 * image of the list through Picasso, under a header with a close button.
 */
package com.kodmap.app.library

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso

class PopopDialogBuilder(private val context: Context) {
    private var list: List<String> = emptyList()
    private var headerBackgroundColor = android.R.color.black
    private var dialogBackgroundColor = android.R.color.black
    private var closeDrawable = android.R.drawable.ic_menu_close_clear_cancel
    private var scaleType = ImageView.ScaleType.CENTER_INSIDE

    fun setList(list: ArrayList<String>) = apply { this.list = list }
    fun setHeaderBackgroundColor(colorRes: Int) = apply { headerBackgroundColor = colorRes }
    fun setDialogBackgroundColor(colorRes: Int) = apply { dialogBackgroundColor = colorRes }
    fun setCloseDrawable(drawableRes: Int) = apply { closeDrawable = drawableRes }
    /**
     * Ignored here, so no thumbnail strip is ever drawn; the library shows one when this is true.
     */
    fun showThumbSlider(show: Boolean) = apply { }
    fun setSliderImageScaleType(scaleType: ImageView.ScaleType) = apply { this.scaleType = scaleType }
    /**
     * Ignored too: the image here never zooms, while the library's does when this is true.
     */
    fun setIsZoomable(zoomable: Boolean) = apply { }

    fun build(): Dialog {
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(ContextCompat.getColor(context, dialogBackgroundColor))
        val header = LinearLayout(context)
        header.setBackgroundColor(ContextCompat.getColor(context, headerBackgroundColor))
        val close = ImageView(context)
        close.setImageResource(closeDrawable)
        close.setOnClickListener { dialog.dismiss() }
        header.addView(close)
        root.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val image = ImageView(context)
        image.scaleType = scaleType
        root.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        list.firstOrNull()?.let { Picasso.get().load(it).into(image) }
        dialog.setContentView(root)
        return dialog
    }
}
