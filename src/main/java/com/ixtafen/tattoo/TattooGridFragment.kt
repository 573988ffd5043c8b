/*
 * Shows the tattoo catalogue as a two-column grid of a fixed 175 items. Every seventh position
 * fills a whole row, and every fifth position is locked behind a rewarded video unless the app is
 * purchased. onViewCreated builds the TattooAdapter, wraps it with AdAdapterWrapper for
 * unpurchased users and installs GridSpanLookup. Tapping an unlocked item opens
 * TattooDetailActivity. Tapping a locked one shows a video ad, and a REWARD result saves the
 * position to preferences under "unlockSet" and then opens the detail.
 */
package com.ixtafen.tattoo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.FragmentTattooGridBinding
import app.filter.AdAdapterWrapper
import app.menu.Analytics
import app.menu.IdResources
import app.menu.LayoutIds
import app.menu.MenuIds
import app.menu.StringIds
import app.menu.AppRateHelper.getPrefs
import app.menu.AppRateHelper.getTattooUri
import app.menu.AppRateHelper.isPurchased
import app.menu.AppRateHelper.logInfo
import app.menu.AppRateHelper.showPayDialog
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.ads
import com.ixtafen.sdkx.sdkX
import kotlin.jvm.internal.Ref

class TattooGridFragment : Fragment() {
    private lateinit var binding: FragmentTattooGridBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentTattooGridBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // For unpurchased users the grid's adapter is the wrapper, so the positions GridSpanLookup
        // receives are the wrapper's positions, not necessarily the ones TattooAdapter binds.
        var adapter: RecyclerView.Adapter<*> = TattooAdapter(this)
        if (!isPurchased()) {
            adapter = AdAdapterWrapper.Builder(activity, adapter, LayoutIds.nativeAd).build()
        }
        binding.grid.adapter = adapter
        binding.grid.layoutManager = GridLayoutManager(activity, 2).apply {
            spanSizeLookup = GridSpanLookup()
        }
        binding.toolbar.setTitle(StringIds.tattoos)
        if (!isPurchased()) {
            binding.toolbar.inflateMenu(MenuIds.tattoos)
            binding.toolbar.setOnMenuItemClickListener { handleMenuItem(this, it) }
        }
        binding.adCard.setOnClickListener { onAdCardClick(it) }
        Analytics.trackVideoButtonShown()
    }

    private fun onAdCardClick(view: View) {
        sdkX.showAdCard(emptyMap())
    }

    /**
     * Returns true for every item, so the toolbar treats each click as handled. Only
     * IdResources.pay does anything: it opens the pay dialog on the hosting activity.
     */
    private fun handleMenuItem(fragment: TattooGridFragment, item: MenuItem): Boolean {
        if (item.itemId == IdResources.pay) {
            showPayDialog(fragment.requireActivity())
        }
        return true
    }

    /**
     * Makes every seventh adapter position span both columns. Positions 0, 7 and 14 get 2, and
     * positions 1 to 6 get 1.
     */
    class GridSpanLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return if (position % 7 == 0) {
                2
            } else {
                1
            }
        }
    }

    private class TattooAdapter(private val fragment: TattooGridFragment) :
        RecyclerView.Adapter<TattooAdapter.TattooViewHolder>() {

        private val activity: FragmentActivity = fragment.requireActivity()
        private val prefs = getPrefs(activity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TattooViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(LayoutIds.itemTattoo, parent, false)
            return TattooViewHolder(view)
        }

        override fun onBindViewHolder(holder: TattooViewHolder, position: Int) {
            bindItem(holder, position)
        }

        private fun bindItem(holder: TattooViewHolder, position: Int) {
            // every fifth item stays locked until a rewarded video has been watched
            val locked = Ref.BooleanRef()
            locked.element =
                position % 5 == 0 && !unlockedIds.contains(position.toString()) && !isPurchased()
            // Only position 0 shows and selects the highlight. The image's selected state uses the
            // same position % 7 rule as GridSpanLookup.
            holder.highlight.visibility = if (position == 0) View.VISIBLE else View.GONE
            holder.highlight.isSelected = position == 0
            holder.image.setImageURI(getTattooUri(position))
            holder.image.isSelected = position % 7 == 0
            holder.lockView.visibility =
                if (locked.element) View.VISIBLE else View.GONE
            // A new listener is set on every bind and captures this position and this bind's lock
            // box, so a recycled holder does not keep an old position.
            holder.itemView.setOnClickListener {
                onItemClick(this, locked, position, holder, it)
            }
        }

        private fun onItemClick(
            adapter: TattooAdapter,
            locked: Ref.BooleanRef,
            position: Int,
            holder: TattooViewHolder,
            view: View
        ) {
            // Taps are debounced across all items: a tap counts only if more than one second has
            // passed since the last counted tap. Because lastClickTime starts at 0, the first tap
            // always counts. A tap 800 ms after it gives 0.8 and is ignored.
            val timePassed = System.currentTimeMillis() - lastClickTime
            val timePassedInS = timePassed / 1000f
            if (timePassedInS > 1) {
                lastClickTime = System.currentTimeMillis()
                if (locked.element) {
                    val type = AdType.VIDEO
                    // hasAd is only reported to Analytics. showAd is requested either way, and the
                    // outcome arrives through the callback.
                    val hasAd = ads.hasAd(type)
                    Analytics.trackAdCall(hasAd, "video")
                    val callback: (AdResult) -> Unit = {
                        onAdResult(adapter, position, locked, holder, it)
                    }
                    ads.showAd(type, callback)
                } else {
                    startTattooDetail(adapter, position, holder)
                }
            }
        }

        private fun startTattooDetail(
            adapter: TattooAdapter,
            position: Int,
            holder: TattooViewHolder
        ) {
            TattooDetailActivity.startWithTransition(adapter.fragment, position, holder.image)
        }

        private fun onAdResult(
            adapter: TattooAdapter,
            position: Int,
            locked: Ref.BooleanRef,
            holder: TattooViewHolder,
            result: AdResult
        ) {
            // Only AdResult.REWARD unlocks the item; any other result is logged and the item stays
            // locked. On a reward, the lock view is hidden on the UI thread, the position is added
            // to unlockedIds and the shared box is cleared. The whole set is then written back
            // under the "unlockSet" key read at startup, and the detail opens.
            if (result == AdResult.REWARD) {
                adapter.activity.runOnUiThread { adapter.hideLock(holder) }
                adapter.unlockedIds.add(position.toString())
                locked.element = false
                val editor = adapter.prefs.edit()
                editor.putStringSet(
                    "unlockSet",
                    adapter.unlockedIds
                )
                editor.apply()
                startTattooDetail(adapter, position, holder)
            } else {
                logInfo("show ad $result")
            }
        }

        private fun hideLock(holder: TattooViewHolder) {
            holder.lockView.visibility = View.GONE
        }

        /**
         * This is declared after prefs, so prefs is already initialised when it runs. toMutableSet
         * copies the stored set, so additions change only this copy until onAdResult writes it
         * back.
         */
        private val unlockedIds: MutableSet<String> = prefs.getStringSet(
            "unlockSet",
            emptySet()
        )!!.toMutableSet()
        private var lastClickTime: Long = 0

        /**
         * The item count is fixed, so positions 0 to 174 are passed to getTattooUri.
         */
        override fun getItemCount(): Int {
            return 175
        }

        class TattooViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val lockView: View = itemView.findViewById(IdResources.lock)
            val image: ImageView = itemView.findViewById(IdResources.image)
            val highlight: View = itemView.findViewById(IdResources.highlight)
        }
    }
}
