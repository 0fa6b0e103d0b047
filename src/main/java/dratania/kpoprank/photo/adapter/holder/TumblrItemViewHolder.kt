/*
 * Builds one square grid cell, a third of the device width on each side, and fills it with a photo
 * loaded through the Glide RequestManager passed in. Each onBind starts a new load for the entry's
 * url and replaces the tap handler. So when the holder is reused, both the image request and the
 * reported position follow the new entry.
 */
package dratania.kpoprank.photo.adapter.holder

import android.content.Context
import android.support.v4.widget.CircularProgressDrawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import dratania.kpoprank.R
import dratania.kpoprank.common.CommonUtils
import dratania.kpoprank.model.TumblrData

class TumblrItemViewHolder(parent: ViewGroup,
                           val glide: RequestManager,
                           private val listenerFunc: ((Int) -> Unit)?)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_viewholder_grid, parent, false)) {
    val context: Context = parent.context
    /**
     * Created once per holder on first bind and reused as the placeholder for every load. start
     * runs its spin animation so it moves while it is shown.
     */
    val circularProgressDrawable by lazy { CircularProgressDrawable(parent.context).apply {
        strokeWidth = 5f
        setCenterRadius(30f)
        start()}
    }

    init {
        // Square cells, three per screen width
        val width = CommonUtils.getDeviceWidth(context) / 3
        itemView.findViewById<ImageView>(R.id.iv_grid_item).layoutParams.apply{
            this.width = width
            this.height = width
        }.let {
            // Assigning the params back makes the view lay out again, so the square size takes
            // effect. For example, a 1080-pixel-wide screen gives cells of 360 by 360.
            itemView.findViewById<ImageView>(R.id.iv_grid_item).layoutParams = it
        }
    }

    fun onBind(item: TumblrData.PhotoInfo, position: Int) {
        glide.load(item.url)
                .apply(RequestOptions()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(circularProgressDrawable)
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(itemView.findViewById<ImageView>(R.id.iv_grid_item))

        itemView.findViewById<ImageView>(R.id.iv_grid_item).setOnClickListener {
            listenerFunc?.invoke(position)
        }
    }
}
