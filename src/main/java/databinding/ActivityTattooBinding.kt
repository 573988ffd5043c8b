/*
 * Looks up the camera screen's views once, when the binding is built, and keeps them as typed
 * properties for the activity.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.widget.Toolbar
import com.ixtafen.ar.ARView
import com.ixtafen.tattoo.HorizontalProgressWheelView
import com.ixtafen.tattoo.R

// View binding for the camera screen's layout.
class ActivityTattooBinding private constructor(val root: View) {
    /**
     * Every lookup runs at construction. The properties are non-null, so a missing id throws here
     * rather than later.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val viewSwitcher: ViewSwitcher = root.findViewById(R.id.view_switcher)
    val cameraView: ARView = root.findViewById(R.id.camera_view)
    val previewRadio: RadioButton = root.findViewById(R.id.preview_radio)
    val zoomText: TextView = root.findViewById(R.id.zoom_text)
    val zoomWheel: HorizontalProgressWheelView = root.findViewById(R.id.zoom_wheel)
    val arStatus: TextView = root.findViewById(R.id.ar_status)
    val bottomPanel: View = root.findViewById(R.id.bottom_panel)

    companion object {
        // Inflated with no parent and not attached, so the caller must place root itself, for
        // example with setContentView.
        fun inflate(inflater: LayoutInflater) = ActivityTattooBinding(inflater.inflate(R.layout.activity_tattoo, null, false))
    }
}
