/*
 * Each binding is created only through its companion inflate. That function inflates the layout
 * and passes the root to a private constructor, which looks up every view once at construction.
 */
package app.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import android.widget.ViewFlipper
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.tattoo.R

// View bindings for the tab fragments and the tutorial: each inflates its layout and holds the views by id.

class FragmentTattooGridBinding private constructor(val root: View) {
    /**
     * Each lookup is assigned to a non-null type, so a layout without this id fails when the
     * binding is built rather than at a later use.
     */
    val grid: RecyclerView = root.findViewById(R.id.grid)
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val adCard: View = root.findViewById(R.id.ad_card)

    companion object {
        // parent and attachToParent pass straight to LayoutInflater.inflate. With attachToParent
        // true, the root it returns is the parent itself.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentTattooGridBinding(inflater.inflate(R.layout.fragment_tattoo_grid, parent, attachToParent))
    }
}

class FragmentWorksBinding private constructor(val root: View) {
    val grid: RecyclerView = root.findViewById(R.id.grid)
    val emptyView: View = root.findViewById(R.id.empty_view)
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentWorksBinding(inflater.inflate(R.layout.fragment_works, parent, attachToParent))
    }
}

class ActivityTutorialBinding private constructor(val root: View) {
    val videoView: VideoView = root.findViewById(R.id.video_view)
    val flipper: ViewFlipper = root.findViewById(R.id.flipper)

    companion object {
        // Inflated with no parent, so the root's XML layout params take no effect until it is
        // added to a view.
        fun inflate(inflater: LayoutInflater) = ActivityTutorialBinding(inflater.inflate(R.layout.activity_tutorial, null, false))
    }
}
