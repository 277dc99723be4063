/*
 * The Gson names userName, userKey and accessToken map JSON fields onto the user.
 */
package com.brisaria.sdk.metadata

import com.google.gson.annotations.SerializedName

class MAPUser(@SerializedName("userName") val username: String, @SerializedName("userKey") val userKey: String, @SerializedName("accessToken") val accessToken: String)
