/*
 * Shows the photos of the sequence selected in the activity-scoped SequencesViewModel in a
 * swipeable pager with an "n of total" counter, and lets the user share or delete the current
 * photo. Each resume re-observes selectedSequence, rebuilds the adapter and jumps to
 * selectedImage. Swiping writes the new page back into selectedImage. Deleting updates the
 * sequence and the selection, while deleting its only photo removes the whole sequence and returns
 * to the sequences list.
 */
package app.brisaria.android.old.upload

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ViewName
import app.brisaria.android.old.activity.BaseFragment
import com.brisaria.app.R
import com.brisaria.sdk.sequence.MAPSequence
import java.io.File

class UploadPhotoReviewFragment : BaseFragment(), ViewPager.OnPageChangeListener {

    private val sequencesViewModel: SequencesViewModel by activityViewModels()

    private lateinit var viewPager: ViewPager
    private lateinit var counter: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_photo_review, container, false)
        viewPager = view.findViewById(R.id.photo_review_pager)
        counter = view.findViewById(R.id.photo_review_count)

        val deleteFab: View = view.findViewById(R.id.deleteFab)
        deleteFab.setOnClickListener {

            // With more than one photo only the current one is removed; otherwise the sequence
            // itself is deleted so the pager is not left with nothing to show.
            val sequence: MAPSequence = sequencesViewModel.selectedSequence.value!!
            if (sequence.imageCount > 1) {
                deleteImage()
            } else {
                sequencesViewModel.deleteSelectedSequence()
                goBackToSequencesList()
            }
        }

        view.findViewById<View>(R.id.shareButton).setOnClickListener {
            val selectedImage: File = sequencesViewModel.selectedImage.value ?: return@setOnClickListener
            shareImage(selectedImage)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.analytics.logViewBrowsed(ViewName.UPLOAD_IMAGE_EDIT)
        // Removing first stops repeated resumes from stacking observers that would each rebuild
        // the adapter on every change.
        sequencesViewModel.selectedSequence.removeObservers(this)
        sequencesViewModel.selectedSequence.observe(this, Observer { selectedSequence ->
            // get all the photos associated with this specific selected sequence
            val allPhotosInThisSequence = selectedSequence.images
            viewPager.adapter = SubscaleImageAdapter(activity as Context?, allPhotosInThisSequence)
            viewPager.offscreenPageLimit = 2
            // Same remove-then-add pattern, so this fragment is registered as a page listener only
            // once.
            viewPager.removeOnPageChangeListener(this)
            viewPager.addOnPageChangeListener(this)

            // find the selected image
            val selectedImage = allPhotosInThisSequence.indexOfFirst { i -> i == sequencesViewModel.selectedImage.value }
            setPagerItem(selectedImage)
        })
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        setPagerItem(position)
        // set the selected image
        sequencesViewModel.selectedImage.postValue(sequencesViewModel.selectedSequence.value?.images?.get(position))
    }

    private fun setPagerItem(position: Int) {
        viewPager.currentItem = position
        setSelectedText(position)
    }

    private fun setSelectedText(imagePosition: Int) {
        // Positions are zero-based, so page 2 of 5 images gives the arguments 3 and 5. This relies
        // on the adapter already being set in onResume.
        val counterText = String.format(getString(R.string.image_review_counter), imagePosition + 1, viewPager.adapter!!.count)
        counter.text = counterText
    }

    private fun shareImage(imageFile: File) {
        val share = Intent()
        share.action = Intent.ACTION_SEND
        // Lets the receiving app read the content URI without needing its own storage permission.
        share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        // The authority must match a FileProvider declared in the manifest, otherwise
        // getUriForFile throws.
        val fileUri = FileProvider.getUriForFile(requireContext(), "com.brisaria.app.fileprovider", imageFile)

        share.putExtra(Intent.EXTRA_STREAM, fileUri)
        share.type = "image/*"
        requireActivity().startActivity(share)
    }

    private fun deleteImage() {
        val selectedSequence = sequencesViewModel.selectedSequence.value ?: return
        val selectedImage = sequencesViewModel.selectedImage.value ?: return
        val images = selectedSequence.images
        // The index is taken before deletion so the neighbour can be found: with index 3 and a
        // pager not on its first page, images[2] becomes selected; on page 0 the first image is.
        val index = images.indexOf(selectedImage)

        selectedSequence.deleteImage(selectedImage)
        if (viewPager.currentItem > 0) {
            sequencesViewModel.selectImage(images[index - 1])
        } else {
            sequencesViewModel.selectImage(images.first())
        }

        // Re-posting the sequence triggers the observer from onResume, which rebuilds the adapter
        // and moves to the new selection.
        sequencesViewModel.selectedSequence.postValue(selectedSequence)
        viewPager.adapter?.notifyDataSetChanged()

        sequencesViewModel.updateSelectedSequence(selectedSequence)
    }

    private fun goBackToSequencesList() {
        // Passing false keeps sequences_fragment on the stack and pops only the screens above it.
        findNavController().popBackStack(R.id.sequences_fragment, false)
    }
}
