package com.brisaria.sdk.metadata

import com.google.gson.annotations.SerializedName

class MAPOrganization(@SerializedName("key") val key: String, @SerializedName("isPrivate") val isPrivate_repository: Boolean) {

  private val log: String = "Org[$orgKeyForUpload,$isPrivate_repository]"

  private fun isBrisaria() = key == BRISARIA_ORG_KEY

  /**
   * The public Brisaria organization uploads with an empty key; every other organization sends
   * its own key.
   */
  val orgKeyForUpload get() = if (this.isBrisaria()) "" else key

  override fun toString(): String {
    return log
  }
  companion object {
    private val PublicBrisaria = MAPOrganization(BRISARIA_ORG_KEY, false)
    const val BRISARIA_ORG_KEY = "Brisaria"
    fun getPublicBrisaria() = PublicBrisaria 
  }

}
