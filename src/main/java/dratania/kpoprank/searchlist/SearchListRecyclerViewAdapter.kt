/*
 * Binds the list of search results to RecyclerView rows. Each thumbnail loads through Glide, and a
 * tap goes to the fragment's interaction listener.
 */
package dratania.kpoprank.searchlist

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import dratania.kpoprank.R
import dratania.kpoprank.model.YoutubeResult

/**
 * One row per item: its thumbnail, title and channel. A tap hands the item to the listener.
 */
class SearchListRecyclerViewAdapter(
        private val context: Context,
        private val items: List<YoutubeResult.Item>,
        private val listener: SearchListFragment.OnListFragmentInteractionListener?)
    : RecyclerView.Adapter<SearchListRecyclerViewAdapter.ViewHolder>() {

    /**
     * Inflated with attachToRoot false, because RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.fragment_search_item, parent, false))

    /**
     * Every snippet field is read through safe calls. An item without a snippet therefore binds
     * empty texts, and Glide gets a null address.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.snippet?.title
        holder.channel.text = item.snippet?.channelTitle
        Glide.with(context).load(item.snippet?.thumbnails?.medium?.url).into(holder.thumbnail)
        // The listener is set again on each bind and replaces the one from the row's previous
        // item. A null listener leaves taps doing nothing.
        holder.itemView.setOnClickListener { listener?.onListFragmentInteraction(item) }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.iv_thumbnail)
        val title: TextView = view.findViewById(R.id.tv_video_title)
        val channel: TextView = view.findViewById(R.id.tv_channel)
    }
}
