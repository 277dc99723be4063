package app.brisaria.android.common.device.residency

import android.content.Context
import android.telephony.TelephonyManager

class Residency {

    // Users, of the following countries, when registering, must explicitly say that they accept our ToS & Priv. Policy
    private val gdprCountriesList = hashSetOf(
        "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr",
        "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro",
        "sk", "si", "es", "se", "gb",
    )

    /**
     * Returns the country in which the phone was registered to
     * @param context any context
     * @return String of the country
     */
    fun getDeviceCountry(context: Context): String {
        // The network country is tried first; if it is empty the first locale's country is used.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        var countryCode: String = tm?.networkCountryIso ?: ""
        if (countryCode.isEmpty()) {
            val locales = context.resources.configuration.locales
            countryCode = when {
                locales.isEmpty -> ""
                // Locale regions can be three-digit area codes rather than two-letter countries;
                // those are treated as unknown.
                locales[0].country.length == 3 -> ""
                else -> locales[0].country
            }
        }

        return countryCode
    }

    /**
     * Compares the given country code to the countries that require an extra
     * agreement of the user when they're signing up.
     *
     * @return True if the country is empty or legally requires an extra agreement of the Privacy policy.
     * Else False.
     */
    fun isGdprCompliantCountry(countryCode: String): Boolean {
        // An unknown country counts as needing the extra agreement.
        return if (countryCode.isEmpty()) {
            true
        } else {
            // Lowercased so uppercase locale codes match, e.g. "DE" becomes "de".
            gdprCountriesList.contains(countryCode.lowercase())
        }
    }
}
