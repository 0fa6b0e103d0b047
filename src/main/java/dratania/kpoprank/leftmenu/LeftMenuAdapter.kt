/*
 * Shows menu titles in a RecyclerView, where every row is a LeftMenuViewHolder bound to one
 * string. All rows share the click listener passed in, which gets the row position from the
 * clicked view's tag.
 */
package dratania.kpoprank.leftmenu

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import java.util.ArrayList

class LeftMenuAdapter(context: Context, val itemClick: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val menus: ArrayList<String> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return LeftMenuViewHolder(parent, itemClick)
    }

    override fun getItemCount(): Int = menus.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is LeftMenuViewHolder)
            holder.onBind(position, menus[position])
    }

    fun getMenus(): ArrayList<String> = menus

    /**
     * Replaces the list rather than appending to it, so callers must call notifyDataSetChanged
     * afterwards.
     */
    fun addMenus(items: ArrayList<String>){
        menus.clear()
        menus.addAll(items)
    }
}
