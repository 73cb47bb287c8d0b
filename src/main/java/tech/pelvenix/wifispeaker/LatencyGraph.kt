package tech.pelvenix.wifispeaker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

/** Draws the latest latency samples as a line, scaled to the largest of them. */
class LatencyGraph(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var samples: List<Int> = emptyList()
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.live)
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    fun setSamples(samples: List<Int>) {
        this.samples = samples
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (samples.size < 2) return
        val max = samples.max().coerceAtLeast(1).toFloat()
        val step = width.toFloat() / (samples.size - 1)
        path.reset()
        samples.forEachIndexed { i, ms ->
            val y = height - ms / max * height
            if (i == 0) path.moveTo(0f, y) else path.lineTo(i * step, y)
        }
        canvas.drawPath(path, paint)
    }
}
