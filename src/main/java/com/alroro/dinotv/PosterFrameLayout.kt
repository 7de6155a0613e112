/*
 * A frame layout that, when aspectRatioEnabled is set, gives itself a height of exactly 1.5 times
 * its offered width, a 2:3 portrait shape. Otherwise it measures normally.
 */
package com.alroro.dinotv

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class PosterFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var aspectRatioEnabled: Boolean = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (aspectRatioEnabled) {
            val parentWidth = MeasureSpec.getSize(widthMeasureSpec)

            // A zero width falls back to normal measuring. For example, 200 px wide yields an
            // exact 300 px height.
            if (parentWidth > 0) {
                super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(
                        (parentWidth * 1.5f).toInt(),
                        MeasureSpec.EXACTLY
                    )
                )

                return
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
