/*
 * Shows a native ad inside a list by adding one placeholder cell after the wrapped adapter's items
 * and laying the ad over that cell. View types, holder creation, binding and change notifications
 * all go to the wrapped adapter; the wrapper handles only the last position itself. Window attach
 * and detach of the placeholder set and clear the shared adCell. A scroll listener, added while
 * the wrapper is attached to a RecyclerView, moves the ad to follow that cell.
 */
package app.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.NativeAdParams
import com.ixtafen.sdkx.ads

/**
 * Wraps a grid adapter and adds a native-ad cell after its items. The cell is a placeholder of
 * the given layout; while it is on screen the ads component shows its native ad over it, and hides
 * the ad again when the cell scrolls away.
 */
class AdAdapterWrapper private constructor(
    private val activity: FragmentActivity,
    private val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
    private val layoutId: Int,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The placeholder's view while it is attached to the window, otherwise null; it is cleared on
     * window detach and on RecyclerView detach.
     */
    private var adCell: View? = null
    /**
     * Runs on every scroll, so the ad is placed again at the cell's new spot and follows it.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            adCell?.let { showAdOver(it) }
        }
    }

    /**
     * Notifications are passed on with the same positions, which holds because the ad cell comes
     * after every wrapped item.
     */
    init {
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(start: Int, count: Int) = notifyItemRangeChanged(start, count)
            override fun onItemRangeInserted(start: Int, count: Int) = notifyItemRangeInserted(start, count)
            override fun onItemRangeRemoved(start: Int, count: Int) = notifyItemRangeRemoved(start, count)
        })
    }

    /** Without an activity to show ads in, the adapter is used as it is. */
    class Builder(private val activity: FragmentActivity?, private val adapter: RecyclerView.Adapter<*>, private val layoutId: Int) {
        /**
         * With a null activity the original adapter comes back unwrapped and no ad cell is added;
         * otherwise the cast only retypes the adapter, and its holders pass through unchanged.
         */
        @Suppress("UNCHECKED_CAST")
        fun build(): RecyclerView.Adapter<*> =
            activity?.let { AdAdapterWrapper(it, adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>, layoutId) } ?: adapter
    }

    /**
     * Marks the ad cell so that bind, attach and detach can tell it apart from the wrapped
     * adapter's holders.
     */
    private class AdViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * One extra slot; an empty wrapped adapter still gives a count of 1, with only the ad cell at
     * position 0.
     */
    override fun getItemCount() = adapter.itemCount + 1

    /**
     * With 10 wrapped items, positions 0 to 9 ask the wrapped adapter and position 10 is the ad.
     * The wrapped adapter must never return AD_VIEW_TYPE, or its holders would be created as ad
     * cells.
     */
    override fun getItemViewType(position: Int) =
        if (position == adapter.itemCount) AD_VIEW_TYPE else adapter.getItemViewType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == AD_VIEW_TYPE) {
            // Inflated with the parent's layout params but not added to it, as RecyclerView
            // attaches item views itself.
            AdViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
        } else {
            adapter.onCreateViewHolder(parent, viewType)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The ad cell has nothing to bind.
        if (holder !is AdViewHolder) adapter.onBindViewHolder(holder, position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(scrollListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // The ad is hidden only if a cell was on screen, so nothing stays over a list that is
        // gone.
        recyclerView.removeOnScrollListener(scrollListener)
        if (adCell != null) ads.hideNative()
        adCell = null
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if (holder is AdViewHolder) {
            adCell = holder.itemView
            // Posted so the cell is laid out and has a size and a window position first; the
            // adCell check skips placement if the cell has been detached in the meantime.
            holder.itemView.post { adCell?.let { showAdOver(it) } }
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder is AdViewHolder) {
            adCell = null
            ads.hideNative()
        }
    }

    /** Places the native ad over the cell, in the coordinates of the activity's content view. */
    private fun showAdOver(cell: View) {
        // Without a loaded native ad nothing is shown, and every scroll tries again.
        if (!ads.hasAd(AdType.NATIVE)) return
        val content = activity.findViewById<View>(android.R.id.content)
        val cellAt = IntArray(2).also { cell.getLocationInWindow(it) }
        val contentAt = IntArray(2).also { content.getLocationInWindow(it) }
        // The top is relative to the content view. A cell at window y 900 with the content at y 80
        // gives 820.
        ads.showNative(NativeAdParams(false, cellAt[1] - contentAt[1], width = cell.width, height = cell.height))
    }

    private companion object {
        /**
         * Any negative constant that the wrapped adapter never uses as a view type works here.
         */
        const val AD_VIEW_TYPE = -0x2d
    }
}
