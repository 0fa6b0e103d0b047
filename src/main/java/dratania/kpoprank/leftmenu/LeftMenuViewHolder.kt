/*
 * Each holder inflates one item_left_menu row. On bind it fills the title TextView, stores the
 * adapter position in the view's tag and attaches the shared click listener, which reads that tag.
 */
package dratania.kpoprank.leftmenu

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import dratania.kpoprank.R

class LeftMenuViewHolder(parent: ViewGroup, val onClickListener: View.OnClickListener) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_left_menu, parent, false)) {

    fun onBind(position: Int, text: String)
    {
        itemView.findViewById<TextView>(R.id.tv_title).apply {
            this.text = text
            tag = position
            setOnClickListener(onClickListener)
        }
    }

}
