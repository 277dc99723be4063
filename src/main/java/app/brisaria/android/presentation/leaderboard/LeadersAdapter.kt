/*
 * Shows a list of Leader entries in a RecyclerView, and reports a tapped row through the callback
 * given at construction. Each row shows the leader's name, a count abbreviated by StatsUtils and a
 * profile image loaded with Glide. Reassigning items does not refresh the list by itself, so a
 * notify call must follow.
 */
package app.brisaria.android.presentation.leaderboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.brisaria.android.domain.model.leaderboard.Leader
import app.brisaria.android.presentation.common.stats.StatsUtils
import com.bumptech.glide.Glide
import com.brisaria.app.R

class LeadersAdapter(
    var items: List<Leader>,
    private val selectedCallback: (Leader) -> Unit
) : RecyclerView.Adapter<LeadersAdapter.Companion.LeaderViewHolder>() {

    companion object {
        /**
         * Looks up the row's views once per inflated row, so binding a recycled row does not
         * search the view tree again.
         */
        class LeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val container: View = view
            val name: TextView = view.findViewById(R.id.user_name)
            val imagesCount: TextView = view.findViewById(R.id.user_image_count)
            val image: ImageView = view.findViewById(R.id.user_image)

        }
    }

    override fun getItemCount() = items.size

    /**
     * Passing false leaves attaching to RecyclerView, while the parent still supplies the row's
     * layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LeaderViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.layout_leader_item, parent, false)
        )

    override fun onBindViewHolder(holder: LeaderViewHolder, position: Int) {
        val user = items[position]

        holder.name.text = user.name
        holder.imagesCount.text = StatsUtils.toKiloMilString(user.count, abbreviate = true)
        // The listener is set again on every bind, so a recycled row reports the leader it now
        // shows.
        holder.container.setOnClickListener { selectedCallback(user) }

        // The fallback covers a null profile and the error drawable covers a failed load, so both
        // cases show the empty avatar.
        Glide
            .with(holder.image.context)
            .load(user.profile)
            .fallback(R.drawable.ic_empty_avatar)
            .error(R.drawable.ic_empty_avatar)
            .into(holder.image)

    }

}
