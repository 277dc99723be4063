package app.brisaria.android.presentation.authentication.registration

/**
 * Private to this file, so other files may reuse the name.
 */
private const val TAG = "RegistrationViewModel"
