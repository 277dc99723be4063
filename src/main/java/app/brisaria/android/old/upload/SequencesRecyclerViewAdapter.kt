/*
 * Lists recorded sequences as cards. Each card shows the first image, the image count, an arrow
 * for the bearing offset, a marker when an upload stage is set, and the date. It also shows either
 * the active organization or the user's avatar. Organization and profile come from their
 * controllers on each bind, so rebinding picks up changes. Taps pass the whole sequence to the
 * SequenceClickListener.
 */
package app.brisaria.android.old.upload

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.organization.OrganizationControllerImpl
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.domain.model.organization.Organization
import app.brisaria.android.domain.model.user.Profile
import com.bumptech.glide.Glide
import com.brisaria.app.R
import com.brisaria.sdk.sequence.MAPSequence
import com.brisaria.sdk.sequence.MAPSequenceUploadStatus
import de.hdodenhof.circleimageview.CircleImageView

class SequencesRecyclerViewAdapter(
	private val sequences: List<MAPSequence>,
	private val sequenceClickListener: SequenceClickListener
) : RecyclerView.Adapter<SequencesRecyclerViewAdapter.SequencesVh>() {

	/**
	 * These values are read again on each access, so every bind uses the controller's value at
	 * that moment.
	 */
	private val defaultOrg: Organization?
		get() = OrganizationControllerImpl.getActiveOrganization().value
	private val profile: Profile?
		get() = ProfileControllerImpl.getProfileFlow().value

	class SequencesVh(val container: View) : RecyclerView.ViewHolder(container) {
		val cardImage: ImageView = container.findViewById(R.id.card_image)
		val orgImage: CircleImageView = container.findViewById(R.id.org_image)
		val orgName: TextView = container.findViewById(R.id.org_name)
		val cardDescription: TextView = container.findViewById(R.id.card_description)
		val cardDate: TextView = container.findViewById(R.id.card_date)
		val direction: android.widget.ImageView = container.findViewById(R.id.compassView)
		val scheduledForUploading: View = container.findViewById(R.id.uploading_in_progress)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SequencesVh {
		val view = LayoutInflater.from(parent.context)
			.inflate(R.layout.card_upload_sequences_item, parent, false)
		return SequencesVh(view)
	}

	override fun getItemCount(): Int {
		return sequences.size
	}

	override fun onBindViewHolder(holder: SequencesVh, position: Int) {
		val sequence = getSequence(position)
		holder.container.setOnClickListener {
			sequenceClickListener.onClick(sequence)
		}
		// images[0] is the cover, so every sequence here must hold at least one image.
		UploadViewUtils.setSrcForImageView(
			holder.cardImage, sequence.images[0]
		)
		updateWithOrg(holder, defaultOrg)
		// The first imageCount picks the plural form, and the other two fill the string's format
		// arguments.
		holder.cardDescription.text = holder.cardDescription.context.resources.getQuantityString(
			R.plurals.sequence_card_title, sequence.imageCount, sequence.imageCount, sequence.imageCount
		)
		BrisariaLogger.d(
			"javaClass",
			"Bearing offset ${sequence.bearingOffset}"
		)

		// A value of -1 marks a missing bearing, and the arrow turns INVISIBLE but keeps its space
		// in the layout.
		if (sequence.bearingOffset == -1f) {
			// hide
			holder.direction.visibility = View.INVISIBLE
		} else {
			holder.direction.visibility = View.VISIBLE
			val drawable: Int
			// This sorts the offset into eight arrows. For example, 100 fails <30 and <70 but
			// passes <115, so it gets the 90 arrow. Negative offsets other than -1 also land on
			// the 0 arrow.
			if (sequence.bearingOffset < 30) {
				drawable = R.drawable.ic_arrow_0_preview
			} else if (sequence.bearingOffset < 70) {
				drawable = R.drawable.ic_arrow_45_preview
			} else if (sequence.bearingOffset < 115) {
				drawable = R.drawable.ic_arrow_90_preview
			} else if (sequence.bearingOffset < 155) {
				drawable = R.drawable.ic_arrow_135_preview
			} else if (sequence.bearingOffset < 200) {
				drawable = R.drawable.ic_arrow_180_preview
			} else if (sequence.bearingOffset < 250) {
				drawable = R.drawable.ic_arrow_225_preview
			} else if (sequence.bearingOffset < 295) {
				drawable = R.drawable.ic_arrow_270_preview
			} else if (sequence.bearingOffset < 345) {
				drawable = R.drawable.ic_arrow_315_preview
			} else {
				// Offsets of 345 and above wrap back to the 0 arrow, so the 0 band covers 345 up
				// to 30.
				drawable = R.drawable.ic_arrow_0_preview
			}
			holder.direction.setImageResource(drawable)
		}
		// The upload marker shows for any stage except NONE. GONE removes it from the layout
		// entirely.
		holder.scheduledForUploading.visibility = if (sequence.status.uploadStage == MAPSequenceUploadStatus.UploadStage.NONE) View.GONE else View.VISIBLE

		UploadViewUtils.setDateForSeq(holder.cardDate, sequence.sequenceDate)
	}

	private fun updateWithOrg(holder: SequencesVh, org: Organization?) {
		// With no organization, or the "Brisaria" one, the row shows the user's own avatar and no
		// name.
		if (org == null || org.key == "Brisaria") {
			// update profile
			holder.orgName.text = null
			// Clearing any pending Glide load first stops an earlier organization image on a
			// recycled holder from arriving after the placeholder is set.
			Glide.with(holder.orgImage.context).clear(holder.orgImage)
			holder.orgImage.setImageResource(R.drawable.ic_empty_avatar)
			// Without a profile, the placeholder avatar stays.
			val profile: Profile = profile ?: return
			// A null avatar URL keeps the placeholder, and a failed load falls back to it through
			// error.
			if (profile.avatarURL != null) {
				Glide.with(holder.orgImage.context)
					.load(profile.avatarURL)
					.fallback(R.drawable.ic_empty_avatar)
					.error(R.drawable.ic_empty_avatar)
					.into(holder.orgImage)
			}
		} else {
			holder.orgName.text = org.name
			// The name is set at once, but the image loads asynchronously. fallback covers a null
			// avatarUrl, and error covers a failed load.
			Glide.with(holder.orgImage.context)
				.load(org.avatarUrl)
				.fallback(R.drawable.ic_empty_avatar)
				.error(R.drawable.ic_empty_avatar)
				.into(holder.orgImage)
		}
	}

	private fun getSequence(position: Int): MAPSequence {
		return sequences.get(position)
	}
}
