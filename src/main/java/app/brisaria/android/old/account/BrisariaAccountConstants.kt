package app.brisaria.android.old.account

/**
 * Existing accounts are looked up by ACCOUNT_TYPE_BRISARIA. Changing it means accounts stored
 * under the old type are no longer found.
 */
object BrisariaAccountConstants {

    /**
     * Account type id
     */
    const val ACCOUNT_TYPE_BRISARIA = "com.brisaria.app"

    /**
     * Provider id
     */
    const val AUTHORITY_PICTURE_UPLOAD = "com.brisaria.app.provider.pictureupload"

    /**
     * Auth token type
     */
    const val AUTH_TOKEN_TYPE_FULL_ACCESS = "Full access"

    /**
     * Auth token label
     */
    const val AUTH_TOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to a Brisaria account"

    /**
     * Auth token type
     */
    const val AUTH_TOKEN_TYPE_READ_ONLY = "Read only"

    /**
     * Auth token label
     */
    const val AUTH_TOKEN_TYPE_READ_ONLY_LABEL = "Read only access to a Brisaria account"
}
