/*
 * Lists offline videos, each in an OfflineVideoView built in code, and passes item actions to the
 * listener given at creation. setVideos replaces the whole list, while removeVideo drops a single
 * row by position.
 */
package tv.vhx.lists.offline

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.api.models.video.OfflineVideo

class OfflineVideoAdapter(private val actionListener: ActionListener) : RecyclerView.Adapter<OfflineVideoHolder>() {

    interface ActionListener {
        fun onItemSelected(view: View, position: Int, videoId: Long)
        fun deleteItem(position: Int, videoId: Long)
    }

    private val videos = mutableListOf<OfflineVideo>()

    fun setVideos(list: List<OfflineVideo>) {
        videos.clear()
        videos.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * position must lie within the list, or removeAt throws.
     */
    fun removeVideo(position: Int) {
        videos.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfflineVideoHolder {
        val view = OfflineVideoView(parent.context)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return OfflineVideoHolder(view, actionListener)
    }

    override fun onBindViewHolder(holder: OfflineVideoHolder, position: Int) = holder.bind(videos[position])

    /**
     * Each holder is unbound when it is recycled, before it is bound to another video.
     */
    override fun onViewRecycled(holder: OfflineVideoHolder) = holder.unbind()

    override fun getItemCount(): Int = videos.size
}
