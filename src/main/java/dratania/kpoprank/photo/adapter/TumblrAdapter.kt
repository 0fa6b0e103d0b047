/*
 * Keeps the list of photo entries behind a RecyclerView grid and shows each one in a
 * TumblrItemViewHolder. setAll, addAll, addNoti and clear change the list under mLock and then
 * call notifyDataSetChanged, while add only appends. Taps reach onClickFunc with the bound
 * position. Each holder captures the function when it is created, so onClickFunc must be set
 * before the grid first lays out.
 */
package dratania.kpoprank.photo.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.bumptech.glide.Glide

import dratania.kpoprank.model.TumblrData
import dratania.kpoprank.photo.adapter.holder.TumblrItemViewHolder

class TumblrAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mLock = Any()
    private val itemArray: ArrayList<TumblrData.PhotoInfo> by lazy{ ArrayList<TumblrData.PhotoInfo>() }

    var onClickFunc: ((Int) -> Unit)? = null
    var timeStamp: Long? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every view type gets the same holder. onClickFunc is read only here, so a later change
        // reaches only holders created after it.
        return TumblrItemViewHolder(parent, Glide.with(parent.context), onClickFunc)
    }

    override fun getItemCount(): Int {
        return itemArray.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is TumblrItemViewHolder -> {
                val item = itemArray[position]
                holder.onBind(item, position)
            }
        }
    }

    fun getItem(position: Int) : TumblrData.PhotoInfo {
        return itemArray[position]
    }

    fun setAll(items: ArrayList<TumblrData.PhotoInfo>) {
        synchronized(mLock) {
            itemArray.clear()
            itemArray.addAll(items)
        }
        notifyDataSetChanged()
    }

    fun addAll(items: ArrayList<TumblrData.PhotoInfo>) {
        synchronized(mLock) {
            itemArray.addAll(items)
        }
        notifyDataSetChanged()
    }

    fun addNoti(item: TumblrData.PhotoInfo) {
        synchronized(mLock) {
            itemArray.add(item)
        }
        notifyDataSetChanged()
    }

    /**
     * Appends without notifying the RecyclerView. The caller must call notifyDataSetChanged, or
     * one of the other mutators, before the grid is next drawn.
     */
    fun add(item: TumblrData.PhotoInfo) {
        synchronized(mLock) {
            itemArray.add(item)
        }
    }

    fun clear() {
        synchronized(mLock) {
            itemArray.clear()
        }
        notifyDataSetChanged()
    }
}
