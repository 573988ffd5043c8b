/*
 * Shows saved works, read once from AppDatabase when the view is created, as a two-column grid of
 * their image files. When there are none, the empty view stays showing. Tapping a work records its
 * index in selectedPosition and opens ShareActivity. When a result comes back as RESULT_OK,
 * deleteWork removes that recorded work from the list, from disk and from the database.
 */
package com.ixtafen.tattoo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.FragmentWorksBinding
import app.menu.IdResources
import app.menu.LayoutIds
import app.menu.StringIds
import app.work.Work
import app.work.getWorkFile
import com.ixtafen.tattoo.data.AppDatabase

class WorksFragment : Fragment() {
    private lateinit var binding: FragmentWorksBinding

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request code with RESULT_OK leads to deleteWork on the grid's WorksAdapter.
        if (resultCode == Activity.RESULT_OK) {
            (binding.grid.adapter as WorksAdapter).deleteWork()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentWorksBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = requireActivity()
        // The list is fetched here before the grid is built. With no works, neither an adapter nor
        // a layout manager is set, and the empty view stays visible.
        val works = AppDatabase.getDatabase(context).workDao().getAll()
        if (works.isNotEmpty()) {
            binding.emptyView.visibility = View.GONE
            binding.grid.adapter = WorksAdapter(this, works)
            binding.grid.layoutManager = GridLayoutManager(requireActivity(), 2)
        }
        binding.toolbar.setTitle(StringIds.works)
    }

    private class WorksAdapter(
        private val fragment: WorksFragment,
        private val works: MutableList<Work>
    ) : RecyclerView.Adapter<WorksAdapter.WorkViewHolder>() {
        /**
         * This is the index of the work last opened for sharing, and deleteWork removes this
         * index. It starts at 0.
         */
        private var selectedPosition = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutIds.itemWork, parent, false)
            return WorkViewHolder(view)
        }

        // removes the work that was opened last, together with its file and database row
        fun deleteWork() {
            // If the recorded index equals the list size, it is pulled back to the last item; for
            // example, with 3 works and selectedPosition 3 it becomes 2. The work is taken out of
            // the list before its file and row are deleted, and the same index goes to
            // notifyItemRemoved.
            val size = works.size
            if (selectedPosition == size && size > 0) {
                selectedPosition = works.size - 1
            }
            val work = works.removeAt(selectedPosition)
            work.getWorkFile(fragment.requireActivity()).delete()
            AppDatabase.getDatabase(fragment.requireActivity()).workDao().delete(work)
            notifyItemRemoved(selectedPosition)
            // Showing the empty view after the last removal matches what onViewCreated leaves when
            // no works exist.
            if (works.isEmpty()) {
                fragment.binding.emptyView.visibility = View.VISIBLE
            }
        }

        override fun onBindViewHolder(holder: WorkViewHolder, position: Int) {
            bindItem(holder, position)
        }

        private fun bindItem(
            holder: WorkViewHolder,
            position: Int
        ) {
            val context = holder.itemView.context
            holder.image.setImageURI(
                Uri.fromFile(
                    works[position].getWorkFile(context)
                )
            )
            holder.itemView.setOnClickListener {
                onItemClick(this, holder, it)
            }
        }

        private fun onItemClick(
            adapter: WorksAdapter,
            holder: WorkViewHolder,
            view: View
        ) {
            // adapterPosition is read at click time, so it reflects the holder's current place
            // after earlier removals rather than the position it was bound with.
            adapter.selectedPosition = holder.adapterPosition
            ShareActivity.launchShareActivity(
                adapter.fragment,
                adapter.works[adapter.selectedPosition],
                holder.image
            )
        }

        override fun getItemCount(): Int {
            return works.size
        }

        class WorkViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(IdResources.image)

        }
    }
}
