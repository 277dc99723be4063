/*
 * Shows the images of one sequence as a list of cards. Each row loads its file through
 * UploadViewUtils and passes taps to the ImageClickListener with that file.
 */
package app.brisaria.android.old.upload

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.brisaria.app.R
import com.brisaria.sdk.sequence.MAPSequence
import java.io.File

class SequenceRecyclerViewAdapter(
    private val sequence: MAPSequence,
    private val imageClickListener: ImageClickListener
) : RecyclerView.Adapter<SequenceRecyclerViewAdapter.SeqVh>() {

    class SeqVh(val container: View) : RecyclerView.ViewHolder(container) {
        val cardImage: ImageView = container.findViewById(R.id.card_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeqVh {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_upload_sequence_item, parent, false)
        return SeqVh(view)
    }

    override fun getItemCount(): Int {
        // Rows look up images by position, so imageCount must not exceed the size of images.
        return sequence.imageCount
    }

    override fun onBindViewHolder(holder: SeqVh, position: Int) {
        val image = getImage(position)
        // The file is looked up at bind time and captured by the listener, so a recycled holder
        // reports the file for its current position.
        holder.container.setOnClickListener {
            imageClickListener.onClick(image)
        }

        UploadViewUtils.setSrcForImageView(holder.cardImage, image)
    }

    fun getImage(position : Int) : File {
        return sequence.images[position]
    }
}
