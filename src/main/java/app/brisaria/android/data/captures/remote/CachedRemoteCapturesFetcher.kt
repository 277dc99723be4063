/*
 * Turns a user's remote capture feed into a StateFlow of Resource lists, optionally mirroring the
 * first page in a local cache. loadMore and reload both go through the private loadMore(reset)
 * under one mutex. When a cache is present and nothing is shown yet, or on reset, cached rows are
 * emitted first, then the first remote page is fetched and the cache is rewritten only if it
 * differs. Otherwise the next page is requested with the stored cursor and appended. Each feed
 * item becomes a CachedCaptureEntity wrapped in RemoteCapture, and the first live capture of each
 * emitted batch gets its location from an image-details request.
 */
package app.brisaria.android.data.captures.remote

import androidx.annotation.WorkerThread

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.common.network.common.unwrap
import app.brisaria.android.common.network.retrofit.Success
import app.brisaria.android.data.captures.remote.cache.CachedCaptureEntity
import app.brisaria.android.data.captures.remote.cache.CachedCapturesDao
import app.brisaria.android.data.captures.remote.network.FeedApiFacade
import app.brisaria.android.data.captures.remote.network.api.feed.FeedItem
import app.brisaria.android.data.captures.remote.network.api.feed.FeedResponse
import app.brisaria.android.data.captures.remote.network.api.image.ImageDetailsResponse
import app.brisaria.android.domain.model.authentication.AccessTokenProvider
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.Capture.Companion.CaptureState
import app.brisaria.android.domain.model.capture.Capture.Companion.ErrorCode
import app.brisaria.android.domain.model.capture.Capture.Companion.ImageResource
import app.brisaria.android.domain.model.capture.CaptureFetcher
import app.brisaria.android.domain.model.capture.ImmutableCapture
import app.brisaria.android.domain.model.capture.LatLng

import java.util.TimeZone

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Subclasses supply nothing extra in the shown code; every CaptureFetcher member here is
 * implemented. Passing a null dao turns off caching, so every load takes the append branch of
 * loadMore. The userId is sent with each feed request and stamped on every cached row this class
 * writes.
 */
abstract class CachedRemoteCapturesFetcher(
    private val userId: String,
    private val accessTokenProvider: AccessTokenProvider,
    private val dao: CachedCapturesDao?,
    private val brisariaServerFacade: FeedApiFacade
) : CaptureFetcher {

    /**
     * Shared lookup data and limits, used by RemoteCapture and by the loading methods.
     */
    companion object {

        /**
         * Maps the feed's upper-case, underscore-joined zone keys to Java zone IDs, for example
         * "EUROPE_BERLIN" to "Europe/Berlin" and "ETC_GMT_P5" to "Etc/GMT+5". Only
         * RemoteCapture.captureTimeZone reads it. A key not listed here, including a null
         * timezone, finds no entry and falls back to DEFAULT_TIMEZONE, so adding a zone means
         * adding a pair here.
         */
        private val timezonesMap = hashMapOf(
            "AFRICA_ABIDJAN" to "Africa/Abidjan",
            "AFRICA_ACCRA" to "Africa/Accra",
            "AFRICA_ADDIS_ABABA" to "Africa/Addis_Ababa",
            "AFRICA_ALGIERS" to "Africa/Algiers",
            "AFRICA_ASMARA" to "Africa/Asmara",
            "AFRICA_ASMERA" to "Africa/Asmera",
            "AFRICA_BAMAKO" to "Africa/Bamako",
            "AFRICA_BANGUI" to "Africa/Bangui",
            "AFRICA_BANJUL" to "Africa/Banjul",
            "AFRICA_BISSAU" to "Africa/Bissau",
            "AFRICA_BLANTYRE" to "Africa/Blantyre",
            "AFRICA_BRAZZAVILLE" to "Africa/Brazzaville",
            "AFRICA_BUJUMBURA" to "Africa/Bujumbura",
            "AFRICA_CAIRO" to "Africa/Cairo",
            "AFRICA_CASABLANCA" to "Africa/Casablanca",
            "AFRICA_CEUTA" to "Africa/Ceuta",
            "AFRICA_CONAKRY" to "Africa/Conakry",
            "AFRICA_DAKAR" to "Africa/Dakar",
            "AFRICA_DAR_ES_SALAAM" to "Africa/Dar_es_Salaam",
            "AFRICA_DJIBOUTI" to "Africa/Djibouti",
            "AFRICA_DOUALA" to "Africa/Douala",
            "AFRICA_EL_AAIUN" to "Africa/El_Aaiun",
            "AFRICA_FREETOWN" to "Africa/Freetown",
            "AFRICA_GABORONE" to "Africa/Gaborone",
            "AFRICA_HARARE" to "Africa/Harare",
            "AFRICA_JOHANNESBURG" to "Africa/Johannesburg",
            "AFRICA_JUBA" to "Africa/Juba",
            "AFRICA_KAMPALA" to "Africa/Kampala",
            "AFRICA_KHARTOUM" to "Africa/Khartoum",
            "AFRICA_KIGALI" to "Africa/Kigali",
            "AFRICA_KINSHASA" to "Africa/Kinshasa",
            "AFRICA_LAGOS" to "Africa/Lagos",
            "AFRICA_LIBREVILLE" to "Africa/Libreville",
            "AFRICA_LOME" to "Africa/Lome",
            "AFRICA_LUANDA" to "Africa/Luanda",
            "AFRICA_LUBUMBASHI" to "Africa/Lubumbashi",
            "AFRICA_LUSAKA" to "Africa/Lusaka",
            "AFRICA_MALABO" to "Africa/Malabo",
            "AFRICA_MAPUTO" to "Africa/Maputo",
            "AFRICA_MASERU" to "Africa/Maseru",
            "AFRICA_MBABANE" to "Africa/Mbabane",
            "AFRICA_MOGADISHU" to "Africa/Mogadishu",
            "AFRICA_MONROVIA" to "Africa/Monrovia",
            "AFRICA_NAIROBI" to "Africa/Nairobi",
            "AFRICA_NDJAMENA" to "Africa/Ndjamena",
            "AFRICA_NIAMEY" to "Africa/Niamey",
            "AFRICA_NOUAKCHOTT" to "Africa/Nouakchott",
            "AFRICA_OUAGADOUGOU" to "Africa/Ouagadougou",
            "AFRICA_PORTO_NOVO" to "Africa/Porto-Novo",
            "AFRICA_SAO_TOME" to "Africa/Sao_Tome",
            "AFRICA_TIMBUKTU" to "Africa/Timbuktu",
            "AFRICA_TRIPOLI" to "Africa/Tripoli",
            "AFRICA_TUNIS" to "Africa/Tunis",
            "AFRICA_WINDHOEK" to "Africa/Windhoek",
            "AMERICA_ADAK" to "America/Adak",
            "AMERICA_ANCHORAGE" to "America/Anchorage",
            "AMERICA_ANGUILLA" to "America/Anguilla",
            "AMERICA_ANTIGUA" to "America/Antigua",
            "AMERICA_ARAGUAINA" to "America/Araguaina",
            "AMERICA_ARGENTINA_BUENOS_AIRES" to "America/Argentina/Buenos_Aires",
            "AMERICA_ARGENTINA_CATAMARCA" to "America/Argentina/Catamarca",
            "AMERICA_ARGENTINA_COMODRIVADAVIA" to "America/Argentina/ComodRivadavia",
            "AMERICA_ARGENTINA_CORDOBA" to "America/Argentina/Cordoba",
            "AMERICA_ARGENTINA_JUJUY" to "America/Argentina/Jujuy",
            "AMERICA_ARGENTINA_LA_RIOJA" to "America/Argentina/La_Rioja",
            "AMERICA_ARGENTINA_MENDOZA" to "America/Argentina/Mendoza",
            "AMERICA_ARGENTINA_RIO_GALLEGOS" to "America/Argentina/Rio_Gallegos",
            "AMERICA_ARGENTINA_SALTA" to "America/Argentina/Salta",
            "AMERICA_ARGENTINA_SAN_JUAN" to "America/Argentina/San_Juan",
            "AMERICA_ARGENTINA_SAN_LUIS" to "America/Argentina/San_Luis",
            "AMERICA_ARGENTINA_TUCUMAN" to "America/Argentina/Tucuman",
            "AMERICA_ARGENTINA_USHUAIA" to "America/Argentina/Ushuaia",
            "AMERICA_ARUBA" to "America/Aruba",
            "AMERICA_ASUNCION" to "America/Asuncion",
            "AMERICA_ATIKOKAN" to "America/Atikokan",
            "AMERICA_ATKA" to "America/Atka",
            "AMERICA_BAHIA" to "America/Bahia",
            "AMERICA_BAHIA_BANDERAS" to "America/Bahia_Banderas",
            "AMERICA_BARBADOS" to "America/Barbados",
            "AMERICA_BELEM" to "America/Belem",
            "AMERICA_BELIZE" to "America/Belize",
            "AMERICA_BLANC_SABLON" to "America/Blanc-Sablon",
            "AMERICA_BOA_VISTA" to "America/Boa_Vista",
            "AMERICA_BOGOTA" to "America/Bogota",
            "AMERICA_BOISE" to "America/Boise",
            "AMERICA_BUENOS_AIRES" to "America/Buenos_Aires",
            "AMERICA_CAMBRIDGE_BAY" to "America/Cambridge_Bay",
            "AMERICA_CAMPO_GRANDE" to "America/Campo_Grande",
            "AMERICA_CANCUN" to "America/Cancun",
            "AMERICA_CARACAS" to "America/Caracas",
            "AMERICA_CATAMARCA" to "America/Catamarca",
            "AMERICA_CAYENNE" to "America/Cayenne",
            "AMERICA_CAYMAN" to "America/Cayman",
            "AMERICA_CHICAGO" to "America/Chicago",
            "AMERICA_CHIHUAHUA" to "America/Chihuahua",
            "AMERICA_CORAL_HARBOUR" to "America/Coral_Harbour",
            "AMERICA_CORDOBA" to "America/Cordoba",
            "AMERICA_COSTA_RICA" to "America/Costa_Rica",
            "AMERICA_CRESTON" to "America/Creston",
            "AMERICA_CUIABA" to "America/Cuiaba",
            "AMERICA_CURACAO" to "America/Curacao",
            "AMERICA_DANMARKSHAVN" to "America/Danmarkshavn",
            "AMERICA_DAWSON" to "America/Dawson",
            "AMERICA_DAWSON_CREEK" to "America/Dawson_Creek",
            "AMERICA_DENVER" to "America/Denver",
            "AMERICA_DETROIT" to "America/Detroit",
            "AMERICA_DOMINICA" to "America/Dominica",
            "AMERICA_EDMONTON" to "America/Edmonton",
            "AMERICA_EIRUNEPE" to "America/Eirunepe",
            "AMERICA_EL_SALVADOR" to "America/El_Salvador",
            "AMERICA_ENSENADA" to "America/Ensenada",
            "AMERICA_FORT_NELSON" to "America/Fort_Nelson",
            "AMERICA_FORT_WAYNE" to "America/Fort_Wayne",
            "AMERICA_FORTALEZA" to "America/Fortaleza",
            "AMERICA_GLACE_BAY" to "America/Glace_Bay",
            "AMERICA_GODTHAB" to "America/Godthab",
            "AMERICA_GOOSE_BAY" to "America/Goose_Bay",
            "AMERICA_GRAND_TURK" to "America/Grand_Turk",
            "AMERICA_GRENADA" to "America/Grenada",
            "AMERICA_GUADELOUPE" to "America/Guadeloupe",
            "AMERICA_GUATEMALA" to "America/Guatemala",
            "AMERICA_GUAYAQUIL" to "America/Guayaquil",
            "AMERICA_GUYANA" to "America/Guyana",
            "AMERICA_HALIFAX" to "America/Halifax",
            "AMERICA_HAVANA" to "America/Havana",
            "AMERICA_HERMOSILLO" to "America/Hermosillo",
            "AMERICA_INDIANA_INDIANAPOLIS" to "America/Indiana/Indianapolis",
            "AMERICA_INDIANA_KNOX" to "America/Indiana/Knox",
            "AMERICA_INDIANA_MARENGO" to "America/Indiana/Marengo",
            "AMERICA_INDIANA_PETERSBURG" to "America/Indiana/Petersburg",
            "AMERICA_INDIANA_TELL_CITY" to "America/Indiana/Tell_City",
            "AMERICA_INDIANA_VEVAY" to "America/Indiana/Vevay",
            "AMERICA_INDIANA_VINCENNES" to "America/Indiana/Vincennes",
            "AMERICA_INDIANA_WINAMAC" to "America/Indiana/Winamac",
            "AMERICA_INDIANAPOLIS" to "America/Indianapolis",
            "AMERICA_INUVIK" to "America/Inuvik",
            "AMERICA_IQALUIT" to "America/Iqaluit",
            "AMERICA_JAMAICA" to "America/Jamaica",
            "AMERICA_JUJUY" to "America/Jujuy",
            "AMERICA_JUNEAU" to "America/Juneau",
            "AMERICA_KENTUCKY_LOUISVILLE" to "America/Kentucky/Louisville",
            "AMERICA_KENTUCKY_MONTICELLO" to "America/Kentucky/Monticello",
            "AMERICA_KNOX_IN" to "America/Knox_IN",
            "AMERICA_KRALENDIJK" to "America/Kralendijk",
            "AMERICA_LA_PAZ" to "America/La_Paz",
            "AMERICA_LIMA" to "America/Lima",
            "AMERICA_LOS_ANGELES" to "America/Los_Angeles",
            "AMERICA_LOUISVILLE" to "America/Louisville",
            "AMERICA_LOWER_PRINCES" to "America/Lower_Princes",
            "AMERICA_MACEIO" to "America/Maceio",
            "AMERICA_MANAGUA" to "America/Managua",
            "AMERICA_MANAUS" to "America/Manaus",
            "AMERICA_MARIGOT" to "America/Marigot",
            "AMERICA_MARTINIQUE" to "America/Martinique",
            "AMERICA_MATAMOROS" to "America/Matamoros",
            "AMERICA_MAZATLAN" to "America/Mazatlan",
            "AMERICA_MENDOZA" to "America/Mendoza",
            "AMERICA_MENOMINEE" to "America/Menominee",
            "AMERICA_MERIDA" to "America/Merida",
            "AMERICA_METLAKATLA" to "America/Metlakatla",
            "AMERICA_MEXICO_CITY" to "America/Mexico_City",
            "AMERICA_MIQUELON" to "America/Miquelon",
            "AMERICA_MONCTON" to "America/Moncton",
            "AMERICA_MONTERREY" to "America/Monterrey",
            "AMERICA_MONTEVIDEO" to "America/Montevideo",
            "AMERICA_MONTREAL" to "America/Montreal",
            "AMERICA_MONTSERRAT" to "America/Montserrat",
            "AMERICA_NASSAU" to "America/Nassau",
            "AMERICA_NEW_YORK" to "America/New_York",
            "AMERICA_NIPIGON" to "America/Nipigon",
            "AMERICA_NOME" to "America/Nome",
            "AMERICA_NORONHA" to "America/Noronha",
            "AMERICA_NORTH_DAKOTA_BEULAH" to "America/North_Dakota/Beulah",
            "AMERICA_NORTH_DAKOTA_CENTER" to "America/North_Dakota/Center",
            "AMERICA_NORTH_DAKOTA_NEW_SALEM" to "America/North_Dakota/New_Salem",
            "AMERICA_NUUK" to "America/Nuuk",
            "AMERICA_OJINAGA" to "America/Ojinaga",
            "AMERICA_PANAMA" to "America/Panama",
            "AMERICA_PANGNIRTUNG" to "America/Pangnirtung",
            "AMERICA_PARAMARIBO" to "America/Paramaribo",
            "AMERICA_PHOENIX" to "America/Phoenix",
            "AMERICA_PORT_AU_PRINCE" to "America/Port-au-Prince",
            "AMERICA_PORT_OF_SPAIN" to "America/Port_of_Spain",
            "AMERICA_PORTO_ACRE" to "America/Porto_Acre",
            "AMERICA_PORTO_VELHO" to "America/Porto_Velho",
            "AMERICA_PUERTO_RICO" to "America/Puerto_Rico",
            "AMERICA_PUNTA_ARENAS" to "America/Punta_Arenas",
            "AMERICA_RAINY_RIVER" to "America/Rainy_River",
            "AMERICA_RANKIN_INLET" to "America/Rankin_Inlet",
            "AMERICA_RECIFE" to "America/Recife",
            "AMERICA_REGINA" to "America/Regina",
            "AMERICA_RESOLUTE" to "America/Resolute",
            "AMERICA_RIO_BRANCO" to "America/Rio_Branco",
            "AMERICA_ROSARIO" to "America/Rosario",
            "AMERICA_SANTA_ISABEL" to "America/Santa_Isabel",
            "AMERICA_SANTAREM" to "America/Santarem",
            "AMERICA_SANTIAGO" to "America/Santiago",
            "AMERICA_SANTO_DOMINGO" to "America/Santo_Domingo",
            "AMERICA_SAO_PAULO" to "America/Sao_Paulo",
            "AMERICA_SCORESBYSUND" to "America/Scoresbysund",
            "AMERICA_SHIPROCK" to "America/Shiprock",
            "AMERICA_SITKA" to "America/Sitka",
            "AMERICA_ST_BARTHELEMY" to "America/St_Barthelemy",
            "AMERICA_ST_JOHNS" to "America/St_Johns",
            "AMERICA_ST_KITTS" to "America/St_Kitts",
            "AMERICA_ST_LUCIA" to "America/St_Lucia",
            "AMERICA_ST_THOMAS" to "America/St_Thomas",
            "AMERICA_ST_VINCENT" to "America/St_Vincent",
            "AMERICA_SWIFT_CURRENT" to "America/Swift_Current",
            "AMERICA_TEGUCIGALPA" to "America/Tegucigalpa",
            "AMERICA_THULE" to "America/Thule",
            "AMERICA_THUNDER_BAY" to "America/Thunder_Bay",
            "AMERICA_TIJUANA" to "America/Tijuana",
            "AMERICA_TORONTO" to "America/Toronto",
            "AMERICA_TORTOLA" to "America/Tortola",
            "AMERICA_VANCOUVER" to "America/Vancouver",
            "AMERICA_VIRGIN" to "America/Virgin",
            "AMERICA_WHITEHORSE" to "America/Whitehorse",
            "AMERICA_WINNIPEG" to "America/Winnipeg",
            "AMERICA_YAKUTAT" to "America/Yakutat",
            "AMERICA_YELLOWKNIFE" to "America/Yellowknife",
            "ANTARCTICA_CASEY" to "Antarctica/Casey",
            "ANTARCTICA_DAVIS" to "Antarctica/Davis",
            "ANTARCTICA_DUMONTDURVILLE" to "Antarctica/DumontDUrville",
            "ANTARCTICA_MACQUARIE" to "Antarctica/Macquarie",
            "ANTARCTICA_MAWSON" to "Antarctica/Mawson",
            "ANTARCTICA_MCMURDO" to "Antarctica/McMurdo",
            "ANTARCTICA_PALMER" to "Antarctica/Palmer",
            "ANTARCTICA_ROTHERA" to "Antarctica/Rothera",
            "ANTARCTICA_SOUTH_POLE" to "Antarctica/South_Pole",
            "ANTARCTICA_SYOWA" to "Antarctica/Syowa",
            "ANTARCTICA_TROLL" to "Antarctica/Troll",
            "ANTARCTICA_VOSTOK" to "Antarctica/Vostok",
            "ARCTIC_LONGYEARBYEN" to "Arctic/Longyearbyen",
            "ASIA_ADEN" to "Asia/Aden",
            "ASIA_ALMATY" to "Asia/Almaty",
            "ASIA_AMMAN" to "Asia/Amman",
            "ASIA_ANADYR" to "Asia/Anadyr",
            "ASIA_AQTAU" to "Asia/Aqtau",
            "ASIA_AQTOBE" to "Asia/Aqtobe",
            "ASIA_ASHGABAT" to "Asia/Ashgabat",
            "ASIA_ASHKHABAD" to "Asia/Ashkhabad",
            "ASIA_ATYRAU" to "Asia/Atyrau",
            "ASIA_BAGHDAD" to "Asia/Baghdad",
            "ASIA_BAHRAIN" to "Asia/Bahrain",
            "ASIA_BAKU" to "Asia/Baku",
            "ASIA_BANGKOK" to "Asia/Bangkok",
            "ASIA_BARNAUL" to "Asia/Barnaul",
            "ASIA_BEIRUT" to "Asia/Beirut",
            "ASIA_BISHKEK" to "Asia/Bishkek",
            "ASIA_BRUNEI" to "Asia/Brunei",
            "ASIA_CALCUTTA" to "Asia/Calcutta",
            "ASIA_CHITA" to "Asia/Chita",
            "ASIA_CHOIBALSAN" to "Asia/Choibalsan",
            "ASIA_CHONGQING" to "Asia/Chongqing",
            "ASIA_CHUNGKING" to "Asia/Chungking",
            "ASIA_COLOMBO" to "Asia/Colombo",
            "ASIA_DACCA" to "Asia/Dacca",
            "ASIA_DAMASCUS" to "Asia/Damascus",
            "ASIA_DHAKA" to "Asia/Dhaka",
            "ASIA_DILI" to "Asia/Dili",
            "ASIA_DUBAI" to "Asia/Dubai",
            "ASIA_DUSHANBE" to "Asia/Dushanbe",
            "ASIA_FAMAGUSTA" to "Asia/Famagusta",
            "ASIA_GAZA" to "Asia/Gaza",
            "ASIA_HARBIN" to "Asia/Harbin",
            "ASIA_HEBRON" to "Asia/Hebron",
            "ASIA_HO_CHI_MINH" to "Asia/Ho_Chi_Minh",
            "ASIA_HONG_KONG" to "Asia/Hong_Kong",
            "ASIA_HOVD" to "Asia/Hovd",
            "ASIA_IRKUTSK" to "Asia/Irkutsk",
            "ASIA_ISTANBUL" to "Asia/Istanbul",
            "ASIA_JAKARTA" to "Asia/Jakarta",
            "ASIA_JAYAPURA" to "Asia/Jayapura",
            "ASIA_JERUSALEM" to "Asia/Jerusalem",
            "ASIA_KABUL" to "Asia/Kabul",
            "ASIA_KAMCHATKA" to "Asia/Kamchatka",
            "ASIA_KARACHI" to "Asia/Karachi",
            "ASIA_KASHGAR" to "Asia/Kashgar",
            "ASIA_KATHMANDU" to "Asia/Kathmandu",
            "ASIA_KATMANDU" to "Asia/Katmandu",
            "ASIA_KHANDYGA" to "Asia/Khandyga",
            "ASIA_KOLKATA" to "Asia/Kolkata",
            "ASIA_KRASNOYARSK" to "Asia/Krasnoyarsk",
            "ASIA_KUALA_LUMPUR" to "Asia/Kuala_Lumpur",
            "ASIA_KUCHING" to "Asia/Kuching",
            "ASIA_KUWAIT" to "Asia/Kuwait",
            "ASIA_MACAO" to "Asia/Macao",
            "ASIA_MACAU" to "Asia/Macau",
            "ASIA_MAGADAN" to "Asia/Magadan",
            "ASIA_MAKASSAR" to "Asia/Makassar",
            "ASIA_MANILA" to "Asia/Manila",
            "ASIA_MUSCAT" to "Asia/Muscat",
            "ASIA_NICOSIA" to "Asia/Nicosia",
            "ASIA_NOVOKUZNETSK" to "Asia/Novokuznetsk",
            "ASIA_NOVOSIBIRSK" to "Asia/Novosibirsk",
            "ASIA_OMSK" to "Asia/Omsk",
            "ASIA_ORAL" to "Asia/Oral",
            "ASIA_PHNOM_PENH" to "Asia/Phnom_Penh",
            "ASIA_PONTIANAK" to "Asia/Pontianak",
            "ASIA_PYONGYANG" to "Asia/Pyongyang",
            "ASIA_QATAR" to "Asia/Qatar",
            "ASIA_QOSTANAY" to "Asia/Qostanay",
            "ASIA_QYZYLORDA" to "Asia/Qyzylorda",
            "ASIA_RANGOON" to "Asia/Rangoon",
            "ASIA_RIYADH" to "Asia/Riyadh",
            "ASIA_SAIGON" to "Asia/Saigon",
            "ASIA_SAKHALIN" to "Asia/Sakhalin",
            "ASIA_SAMARKAND" to "Asia/Samarkand",
            "ASIA_SEOUL" to "Asia/Seoul",
            "ASIA_SHANGHAI" to "Asia/Shanghai",
            "ASIA_SINGAPORE" to "Asia/Singapore",
            "ASIA_SREDNEKOLYMSK" to "Asia/Srednekolymsk",
            "ASIA_TAIPEI" to "Asia/Taipei",
            "ASIA_TASHKENT" to "Asia/Tashkent",
            "ASIA_TBILISI" to "Asia/Tbilisi",
            "ASIA_TEHRAN" to "Asia/Tehran",
            "ASIA_TEL_AVIV" to "Asia/Tel_Aviv",
            "ASIA_THIMBU" to "Asia/Thimbu",
            "ASIA_THIMPHU" to "Asia/Thimphu",
            "ASIA_TOKYO" to "Asia/Tokyo",
            "ASIA_TOMSK" to "Asia/Tomsk",
            "ASIA_UJUNG_PANDANG" to "Asia/Ujung_Pandang",
            "ASIA_ULAANBAATAR" to "Asia/Ulaanbaatar",
            "ASIA_ULAN_BATOR" to "Asia/Ulan_Bator",
            "ASIA_URUMQI" to "Asia/Urumqi",
            "ASIA_UST_NERA" to "Asia/Ust-Nera",
            "ASIA_VIENTIANE" to "Asia/Vientiane",
            "ASIA_VLADIVOSTOK" to "Asia/Vladivostok",
            "ASIA_YAKUTSK" to "Asia/Yakutsk",
            "ASIA_YANGON" to "Asia/Yangon",
            "ASIA_YEKATERINBURG" to "Asia/Yekaterinburg",
            "ASIA_YEREVAN" to "Asia/Yerevan",
            "ATLANTIC_AZORES" to "Atlantic/Azores",
            "ATLANTIC_BERMUDA" to "Atlantic/Bermuda",
            "ATLANTIC_CANARY" to "Atlantic/Canary",
            "ATLANTIC_CAPE_VERDE" to "Atlantic/Cape_Verde",
            "ATLANTIC_FAEROE" to "Atlantic/Faeroe",
            "ATLANTIC_FAROE" to "Atlantic/Faroe",
            "ATLANTIC_JAN_MAYEN" to "Atlantic/Jan_Mayen",
            "ATLANTIC_MADEIRA" to "Atlantic/Madeira",
            "ATLANTIC_REYKJAVIK" to "Atlantic/Reykjavik",
            "ATLANTIC_SOUTH_GEORGIA" to "Atlantic/South_Georgia",
            "ATLANTIC_ST_HELENA" to "Atlantic/St_Helena",
            "ATLANTIC_STANLEY" to "Atlantic/Stanley",
            "AUSTRALIA_ACT" to "Australia/ACT",
            "AUSTRALIA_ADELAIDE" to "Australia/Adelaide",
            "AUSTRALIA_BRISBANE" to "Australia/Brisbane",
            "AUSTRALIA_BROKEN_HILL" to "Australia/Broken_Hill",
            "AUSTRALIA_CANBERRA" to "Australia/Canberra",
            "AUSTRALIA_CURRIE" to "Australia/Currie",
            "AUSTRALIA_DARWIN" to "Australia/Darwin",
            "AUSTRALIA_EUCLA" to "Australia/Eucla",
            "AUSTRALIA_HOBART" to "Australia/Hobart",
            "AUSTRALIA_LHI" to "Australia/LHI",
            "AUSTRALIA_LINDEMAN" to "Australia/Lindeman",
            "AUSTRALIA_LORD_HOWE" to "Australia/Lord_Howe",
            "AUSTRALIA_MELBOURNE" to "Australia/Melbourne",
            "AUSTRALIA_NORTH" to "Australia/North",
            "AUSTRALIA_NSW" to "Australia/NSW",
            "AUSTRALIA_PERTH" to "Australia/Perth",
            "AUSTRALIA_QUEENSLAND" to "Australia/Queensland",
            "AUSTRALIA_SOUTH" to "Australia/South",
            "AUSTRALIA_SYDNEY" to "Australia/Sydney",
            "AUSTRALIA_TASMANIA" to "Australia/Tasmania",
            "AUSTRALIA_VICTORIA" to "Australia/Victoria",
            "AUSTRALIA_WEST" to "Australia/West",
            "AUSTRALIA_YANCOWINNA" to "Australia/Yancowinna",
            "BRAZIL_ACRE" to "Brazil/Acre",
            "BRAZIL_DENORONHA" to "Brazil/DeNoronha",
            "BRAZIL_EAST" to "Brazil/East",
            "BRAZIL_WEST" to "Brazil/West",
            "CANADA_ATLANTIC" to "Canada/Atlantic",
            "CANADA_CENTRAL" to "Canada/Central",
            "CANADA_EASTERN" to "Canada/Eastern",
            "CANADA_MOUNTAIN" to "Canada/Mountain",
            "CANADA_NEWFOUNDLAND" to "Canada/Newfoundland",
            "CANADA_PACIFIC" to "Canada/Pacific",
            "CANADA_SASKATCHEWAN" to "Canada/Saskatchewan",
            "CANADA_YUKON" to "Canada/Yukon",
            "CET" to "CET",
            "CHILE_CONTINENTAL" to "Chile/Continental",
            "CHILE_EASTERISLAND" to "Chile/EasterIsland",
            "CST6CDT" to "CST6CDT",
            "CUBA" to "Cuba",
            "EET" to "EET",
            "EGYPT" to "Egypt",
            "EIRE" to "Eire",
            "EST" to "EST",
            "EST5EDT" to "EST5EDT",
            "ETC_GMT" to "Etc/GMT",
            "ETC_GMT_M0" to "Etc/GMT-0",
            "ETC_GMT_M1" to "Etc/GMT-1",
            "ETC_GMT_M10" to "Etc/GMT-10",
            "ETC_GMT_M11" to "Etc/GMT-11",
            "ETC_GMT_M12" to "Etc/GMT-12",
            "ETC_GMT_M13" to "Etc/GMT-13",
            "ETC_GMT_M14" to "Etc/GMT-14",
            "ETC_GMT_M2" to "Etc/GMT-2",
            "ETC_GMT_M3" to "Etc/GMT-3",
            "ETC_GMT_M4" to "Etc/GMT-4",
            "ETC_GMT_M5" to "Etc/GMT-5",
            "ETC_GMT_M6" to "Etc/GMT-6",
            "ETC_GMT_M7" to "Etc/GMT-7",
            "ETC_GMT_M8" to "Etc/GMT-8",
            "ETC_GMT_M9" to "Etc/GMT-9",
            "ETC_GMT_P0" to "Etc/GMT+0",
            "ETC_GMT_P1" to "Etc/GMT+1",
            "ETC_GMT_P10" to "Etc/GMT+10",
            "ETC_GMT_P11" to "Etc/GMT+11",
            "ETC_GMT_P12" to "Etc/GMT+12",
            "ETC_GMT_P2" to "Etc/GMT+2",
            "ETC_GMT_P3" to "Etc/GMT+3",
            "ETC_GMT_P4" to "Etc/GMT+4",
            "ETC_GMT_P5" to "Etc/GMT+5",
            "ETC_GMT_P6" to "Etc/GMT+6",
            "ETC_GMT_P7" to "Etc/GMT+7",
            "ETC_GMT_P8" to "Etc/GMT+8",
            "ETC_GMT_P9" to "Etc/GMT+9",
            "ETC_GMT0" to "Etc/GMT0",
            "ETC_GREENWICH" to "Etc/Greenwich",
            "ETC_UCT" to "Etc/UCT",
            "ETC_UNIVERSAL" to "Etc/Universal",
            "ETC_UTC" to "Etc/UTC",
            "ETC_ZULU" to "Etc/Zulu",
            "EUROPE_AMSTERDAM" to "Europe/Amsterdam",
            "EUROPE_ANDORRA" to "Europe/Andorra",
            "EUROPE_ASTRAKHAN" to "Europe/Astrakhan",
            "EUROPE_ATHENS" to "Europe/Athens",
            "EUROPE_BELFAST" to "Europe/Belfast",
            "EUROPE_BELGRADE" to "Europe/Belgrade",
            "EUROPE_BERLIN" to "Europe/Berlin",
            "EUROPE_BRATISLAVA" to "Europe/Bratislava",
            "EUROPE_BRUSSELS" to "Europe/Brussels",
            "EUROPE_BUCHAREST" to "Europe/Bucharest",
            "EUROPE_BUDAPEST" to "Europe/Budapest",
            "EUROPE_BUSINGEN" to "Europe/Busingen",
            "EUROPE_CHISINAU" to "Europe/Chisinau",
            "EUROPE_COPENHAGEN" to "Europe/Copenhagen",
            "EUROPE_DUBLIN" to "Europe/Dublin",
            "EUROPE_GIBRALTAR" to "Europe/Gibraltar",
            "EUROPE_GUERNSEY" to "Europe/Guernsey",
            "EUROPE_HELSINKI" to "Europe/Helsinki",
            "EUROPE_ISLE_OF_MAN" to "Europe/Isle_of_Man",
            "EUROPE_ISTANBUL" to "Europe/Istanbul",
            "EUROPE_JERSEY" to "Europe/Jersey",
            "EUROPE_KALININGRAD" to "Europe/Kaliningrad",
            "EUROPE_KIEV" to "Europe/Kiev",
            "EUROPE_KIROV" to "Europe/Kirov",
            "EUROPE_LISBON" to "Europe/Lisbon",
            "EUROPE_LJUBLJANA" to "Europe/Ljubljana",
            "EUROPE_LONDON" to "Europe/London",
            "EUROPE_LUXEMBOURG" to "Europe/Luxembourg",
            "EUROPE_MADRID" to "Europe/Madrid",
            "EUROPE_MALTA" to "Europe/Malta",
            "EUROPE_MARIEHAMN" to "Europe/Mariehamn",
            "EUROPE_MINSK" to "Europe/Minsk",
            "EUROPE_MONACO" to "Europe/Monaco",
            "EUROPE_MOSCOW" to "Europe/Moscow",
            "EUROPE_NICOSIA" to "Europe/Nicosia",
            "EUROPE_OSLO" to "Europe/Oslo",
            "EUROPE_PARIS" to "Europe/Paris",
            "EUROPE_PODGORICA" to "Europe/Podgorica",
            "EUROPE_PRAGUE" to "Europe/Prague",
            "EUROPE_RIGA" to "Europe/Riga",
            "EUROPE_ROME" to "Europe/Rome",
            "EUROPE_SAMARA" to "Europe/Samara",
            "EUROPE_SAN_MARINO" to "Europe/San_Marino",
            "EUROPE_SARAJEVO" to "Europe/Sarajevo",
            "EUROPE_SARATOV" to "Europe/Saratov",
            "EUROPE_SIMFEROPOL" to "Europe/Simferopol",
            "EUROPE_SKOPJE" to "Europe/Skopje",
            "EUROPE_SOFIA" to "Europe/Sofia",
            "EUROPE_STOCKHOLM" to "Europe/Stockholm",
            "EUROPE_TALLINN" to "Europe/Tallinn",
            "EUROPE_TIRANE" to "Europe/Tirane",
            "EUROPE_TIRASPOL" to "Europe/Tiraspol",
            "EUROPE_ULYANOVSK" to "Europe/Ulyanovsk",
            "EUROPE_UZHGOROD" to "Europe/Uzhgorod",
            "EUROPE_VADUZ" to "Europe/Vaduz",
            "EUROPE_VATICAN" to "Europe/Vatican",
            "EUROPE_VIENNA" to "Europe/Vienna",
            "EUROPE_VILNIUS" to "Europe/Vilnius",
            "EUROPE_VOLGOGRAD" to "Europe/Volgograd",
            "EUROPE_WARSAW" to "Europe/Warsaw",
            "EUROPE_ZAGREB" to "Europe/Zagreb",
            "EUROPE_ZAPOROZHYE" to "Europe/Zaporozhye",
            "EUROPE_ZURICH" to "Europe/Zurich",
            "FACTORY" to "Factory",
            "GB" to "GB",
            "GB_EIRE" to "GB-Eire",
            "GMT" to "GMT",
            "GMT_M0" to "GMT-0",
            "GMT_P0" to "GMT+0",
            "GMT0" to "GMT0",
            "GREENWICH" to "Greenwich",
            "HONGKONG" to "Hongkong",
            "HST" to "HST",
            "ICELAND" to "Iceland",
            "INDIAN_ANTANANARIVO" to "Indian/Antananarivo",
            "INDIAN_CHAGOS" to "Indian/Chagos",
            "INDIAN_CHRISTMAS" to "Indian/Christmas",
            "INDIAN_COCOS" to "Indian/Cocos",
            "INDIAN_COMORO" to "Indian/Comoro",
            "INDIAN_KERGUELEN" to "Indian/Kerguelen",
            "INDIAN_MAHE" to "Indian/Mahe",
            "INDIAN_MALDIVES" to "Indian/Maldives",
            "INDIAN_MAURITIUS" to "Indian/Mauritius",
            "INDIAN_MAYOTTE" to "Indian/Mayotte",
            "INDIAN_REUNION" to "Indian/Reunion",
            "IRAN" to "Iran",
            "ISRAEL" to "Israel",
            "JAMAICA" to "Jamaica",
            "JAPAN" to "Japan",
            "KWAJALEIN" to "Kwajalein",
            "LIBYA" to "Libya",
            "MET" to "MET",
            "MEXICO_BAJANORTE" to "Mexico/BajaNorte",
            "MEXICO_BAJASUR" to "Mexico/BajaSur",
            "MEXICO_GENERAL" to "Mexico/General",
            "MST" to "MST",
            "MST7MDT" to "MST7MDT",
            "NAVAJO" to "Navajo",
            "NZ" to "NZ",
            "NZ_CHAT" to "NZ-CHAT",
            "PACIFIC_APIA" to "Pacific/Apia",
            "PACIFIC_AUCKLAND" to "Pacific/Auckland",
            "PACIFIC_BOUGAINVILLE" to "Pacific/Bougainville",
            "PACIFIC_CHATHAM" to "Pacific/Chatham",
            "PACIFIC_CHUUK" to "Pacific/Chuuk",
            "PACIFIC_EASTER" to "Pacific/Easter",
            "PACIFIC_EFATE" to "Pacific/Efate",
            "PACIFIC_ENDERBURY" to "Pacific/Enderbury",
            "PACIFIC_FAKAOFO" to "Pacific/Fakaofo",
            "PACIFIC_FIJI" to "Pacific/Fiji",
            "PACIFIC_FUNAFUTI" to "Pacific/Funafuti",
            "PACIFIC_GALAPAGOS" to "Pacific/Galapagos",
            "PACIFIC_GAMBIER" to "Pacific/Gambier",
            "PACIFIC_GUADALCANAL" to "Pacific/Guadalcanal",
            "PACIFIC_GUAM" to "Pacific/Guam",
            "PACIFIC_HONOLULU" to "Pacific/Honolulu",
            "PACIFIC_JOHNSTON" to "Pacific/Johnston",
            "PACIFIC_KIRITIMATI" to "Pacific/Kiritimati",
            "PACIFIC_KOSRAE" to "Pacific/Kosrae",
            "PACIFIC_KWAJALEIN" to "Pacific/Kwajalein",
            "PACIFIC_MAJURO" to "Pacific/Majuro",
            "PACIFIC_MARQUESAS" to "Pacific/Marquesas",
            "PACIFIC_MIDWAY" to "Pacific/Midway",
            "PACIFIC_NAURU" to "Pacific/Nauru",
            "PACIFIC_NIUE" to "Pacific/Niue",
            "PACIFIC_NORFOLK" to "Pacific/Norfolk",
            "PACIFIC_NOUMEA" to "Pacific/Noumea",
            "PACIFIC_PAGO_PAGO" to "Pacific/Pago_Pago",
            "PACIFIC_PALAU" to "Pacific/Palau",
            "PACIFIC_PITCAIRN" to "Pacific/Pitcairn",
            "PACIFIC_POHNPEI" to "Pacific/Pohnpei",
            "PACIFIC_PONAPE" to "Pacific/Ponape",
            "PACIFIC_PORT_MORESBY" to "Pacific/Port_Moresby",
            "PACIFIC_RAROTONGA" to "Pacific/Rarotonga",
            "PACIFIC_SAIPAN" to "Pacific/Saipan",
            "PACIFIC_SAMOA" to "Pacific/Samoa",
            "PACIFIC_TAHITI" to "Pacific/Tahiti",
            "PACIFIC_TARAWA" to "Pacific/Tarawa",
            "PACIFIC_TONGATAPU" to "Pacific/Tongatapu",
            "PACIFIC_TRUK" to "Pacific/Truk",
            "PACIFIC_WAKE" to "Pacific/Wake",
            "PACIFIC_WALLIS" to "Pacific/Wallis",
            "PACIFIC_YAP" to "Pacific/Yap",
            "POLAND" to "Poland",
            "PORTUGAL" to "Portugal",
            "PRC" to "PRC",
            "PST8PDT" to "PST8PDT",
            "ROC" to "ROC",
            "ROK" to "ROK",
            "SINGAPORE" to "Singapore",
            "TURKEY" to "Turkey",
            "UCT" to "UCT",
            "UNIVERSAL" to "Universal",
            "US_ALASKA" to "US/Alaska",
            "US_ALEUTIAN" to "US/Aleutian",
            "US_ARIZONA" to "US/Arizona",
            "US_CENTRAL" to "US/Central",
            "US_EAST_INDIANA" to "US/East-Indiana",
            "US_EASTERN" to "US/Eastern",
            "US_HAWAII" to "US/Hawaii",
            "US_INDIANA_STARKE" to "US/Indiana-Starke",
            "US_MICHIGAN" to "US/Michigan",
            "US_MOUNTAIN" to "US/Mountain",
            "US_PACIFIC" to "US/Pacific",
            "US_SAMOA" to "US/Samoa",
            "UTC" to "UTC",
            "W_SU" to "W-SU",
            "WET" to "WET",
            "ZULU" to "Zulu"
        )

        /**
         * Fallback zone ID for captures whose timezone key is missing from timezonesMap.
         */
        private const val DEFAULT_TIMEZONE = "GMT"
        /**
         * Used both as the remote page size and as the number of rows read back from the cache, so
         * the cached page and the first remote page cover the same count.
         */
        private const val pageSize = 200
    }

    /**
     * Feed cursor for the next append; loadRemote overwrites it from each successful response that
     * carries an end cursor, and a reset clears it. Only the append branch of loadMore passes it
     * to the server.
     */
    private var lastCursor: String? = null

    /**
     * Read-only view over one cached row that derives the domain fields the UI needs. Every call
     * to asCapture builds a fresh instance, so a location found for one instance is not carried
     * over to the next list.
     */
    class RemoteCapture(private val cachedCaptureEntity: CachedCaptureEntity) : ImmutableCapture {
        /**
         * Always zero for remote captures.
         */
        override val distance: Float
            get() = 0f

        /**
         * Starts null and is set at most once by checkLocation after a successful image-details
         * request; location reads it directly.
         */
        var remoteImageLocation: LatLng? = null

        override val location: LatLng?
            get() = remoteImageLocation

        /**
         * The cache key doubles as the capture id, which is what loadMore uses to drop duplicates.
         */
        override val id: String
            get() = cachedCaptureEntity.key

        /**
         * Seconds to milliseconds, for example 1_700_000_000 captured-at seconds gives
         * 1_700_000_000_000 ms.
         */
        override val captureTimestampMillis: Long
            get() = cachedCaptureEntity.capturedAtSeconds * 1000

        /**
         * Checks run in priority order: failure beats missing data, which beats in-progress. An
         * item with status IN_PROGRESS but a non-zero error code reports FAILED_IN_PROCESSING. An
         * item with no preview image that is also IN_PROGRESS reports PRE_PROCESSING_BACKEND.
         */
        override val state: CaptureState
            get() = if (isFailed()) {
                CaptureState.FAILED_IN_PROCESSING
            } else if (isDataMissing()) {
                CaptureState.PRE_PROCESSING_BACKEND
            } else if (anyStatusIs(Status.IN_PROGRESS)) {
                CaptureState.PROCESSING_BACKEND
            } else {
                // Reached only when no status is FAILED or IN_PROGRESS, the error code is NO_ERROR
                // and all required data is present. Only captures in this state are considered by
                // loadLocation.
                CaptureState.LIVE
            }

        /**
         * A capture counts as failed if any of its four status fields reads FAILED, or if the
         * error code is anything other than the feed's NO_ERROR value.
         */
        private fun isFailed(): Boolean {
            return anyStatusIs(Status.FAILED) ||
                    cachedCaptureEntity.errorCode != FeedItem.Companion.ErrorCode.NO_ERROR.value
        }

        /**
         * Exact string match against the four server status fields; a null field never matches, so
         * it counts as neither failed nor in progress.
         */
        private fun anyStatusIs(status: Status): Boolean {
            return cachedCaptureEntity.anonymizationStatus == status.statusName ||
                    cachedCaptureEntity.tilerStatus == status.statusName ||
                    cachedCaptureEntity.status == status.statusName ||
                    cachedCaptureEntity.initialProcessingStatus == status.statusName
        }

        /**
         * Reads previewImage, which is a stored property filled during construction; state runs
         * this only after construction, so the value is always set by then. A zero or negative
         * capture or creation time, or an empty timezone, also counts as missing.
         */
        private fun isDataMissing(): Boolean {
            return previewImage.uri.isEmpty() ||
                    cachedCaptureEntity.capturedAtSeconds <= 0 ||
                    cachedCaptureEntity.createdAtSeconds <= 0 ||
                    cachedCaptureEntity.timezone.isNullOrEmpty()
        }

        /**
         * The feed's item count, converted to Int by asCaptureEntity.
         */
        override val imagesNumber: Int
            get() = cachedCaptureEntity.itemCount

        /**
         * Computed once at construction. A network image is built only when both thumbUrl and
         * imageId are present; if either is null the preview is NoImage, which also blocks
         * checkLocation for this capture.
         */
        override val previewImage: ImageResource =
            cachedCaptureEntity.thumbUrl?.let { thumbUrl ->
                cachedCaptureEntity.imageId?.let { imageId ->
                    ImageResource.NetworkBasedImageResource(
                        thumbUrl = thumbUrl,
                        imageId = imageId
                    )
                }
            } ?: ImageResource.NoImage

        /**
         * Translates the feed's numeric error code into the domain enum by comparing against each
         * FeedItem error value in turn. Any value not listed, including codes added on the server
         * later, becomes UNKNOWN rather than failing.
         */
        override val errorCode: ErrorCode
            get() = cachedCaptureEntity.errorCode.let { errorCode ->
                when {
                    errorCode == FeedItem.Companion.ErrorCode.NO_ERROR.value -> ErrorCode.NO_ERROR
                    errorCode == FeedItem.Companion.ErrorCode.RESTRICTED_AREA.value -> ErrorCode.RESTRICTED_AREA
                    errorCode == FeedItem.Companion.ErrorCode.INVALID_GPS_DATA.value -> ErrorCode.INVALID_GPS_DATA
                    errorCode == FeedItem.Companion.ErrorCode.CORRUPT_IMAGE_DATA.value -> ErrorCode.CORRUPT_IMAGE_DATA
                    errorCode == FeedItem.Companion.ErrorCode.UPLOAD_UNRETRIEVABLE.value -> ErrorCode.UPLOAD_UNRETRIEVABLE
                    errorCode == FeedItem.Companion.ErrorCode.INVALID_CAPTURE_TIME.value -> ErrorCode.INVALID_CAPTURE_TIME
                    errorCode == FeedItem.Companion.ErrorCode.IMAGE_RESOLUTION_EXCEEDS_LIMIT.value -> ErrorCode.IMAGE_RESOLUTION_EXCEEDS_LIMIT
                    errorCode == FeedItem.Companion.ErrorCode.INVALID_ZIPFILE.value -> ErrorCode.INVALID_ZIPFILE
                    errorCode == FeedItem.Companion.ErrorCode.NO_FRAMES_IN_BLACKVUE.value -> ErrorCode.NO_FRAMES_IN_BLACKVUE
                    errorCode == FeedItem.Companion.ErrorCode.CAPTURE_TIME_IN_FUTURE.value -> ErrorCode.CAPTURE_TIME_IN_FUTURE
                    else -> ErrorCode.UNKNOWN
                }
            }

        /**
         * Resolved once per instance. A key absent from timezonesMap, for example an unrecognised
         * "MARS_BASE", resolves to "GMT".
         */
        override val captureTimeZone: TimeZone = TimeZone.getTimeZone(timezonesMap[cachedCaptureEntity.timezone] ?: DEFAULT_TIMEZONE)

        /**
         * The two status strings this class reacts to; the names must match the server's status
         * values exactly, since anyStatusIs compares raw strings.
         */
        private enum class Status(val statusName: String) {
            IN_PROGRESS("IN_PROGRESS"),
            FAILED("FAILED")
        }
    }

    /**
     * Serialises loadMore and reload so the cursor, the cache and the emitted list are never
     * changed by two loads at once.
     */
    private val mutex = Mutex()

    /**
     * Starts as Loading and stays so until the first emit. It is exposed read-only, and the
     * loaders write to it through asMutable.
     */
    override
    val captures: StateFlow<Resource<List<Capture>>> = MutableStateFlow(Resource.Loading())

    /**
     * Marked for a worker thread because the cache branch reads and writes the dao synchronously
     * from inside the coroutine.
     */
    @WorkerThread
    override suspend fun loadMore() {
        // Keeps the current list and cursor; with a cache and an empty list it behaves like a
        // first load from the cache.
        loadMore(false)
    }

    /**
     * A reset: the cursor is cleared and, with a cache, cached rows are re-emitted before the
     * first remote page is fetched.
     */
    override suspend fun reload() {
        loadMore(true)
    }

    // With a cache and nothing shown yet (or on reset), the cached page is shown first and then refreshed
    // from the server; otherwise the next remote page is appended to the current list.
    private suspend fun loadMore(reset: Boolean) {
        // Everything below, including both network calls, runs while holding the lock, so a second
        // caller waits for the whole load to finish.
        mutex.withLock {
            // Cleared under the lock on reset so a load without a cache starts from the first
            // page. The cache branch ignores the cursor for its own request.
            if (reset) {
                lastCursor = null
            }
            // Reads the items currently shown, with emptyList() supplied as the fallback for a
            // flow that holds no list yet.
            val currentCaptures = captures.value.unwrap(emptyList())
            // Chooses the cache branch only when a dao exists and either nothing is shown or this
            // is a reset. loadLocal always returns a list, even an empty one, so once chosen the
            // cache branch runs to its end. The elvis fallback below runs only when there is no
            // dao or the condition is false.
            dao.takeIf {
                currentCaptures.isEmpty() || reset
            }?.let {
                loadLocal(it)
            }?.let {
                // Cached rows are shown immediately, even when the cache is empty, which gives
                // Ready with an empty list before the network answers.
                val flow = captures.asMutable()
                flow.emit(Resource.Ready(it.map { cachedCaptureEntity ->
                    cachedCaptureEntity.asCapture()
                }.withVerifiedLocation()))
                // Fetches the first page with no cursor; loadRemote also stores that page's end
                // cursor, so a later non-reset loadMore appends page two. dao is non-null here
                // because this branch only runs when it passed takeIf, and the Unit this block
                // returns keeps the elvis branch from running too.
                loadRemote().let { capturesFromRemote ->
                    updateCached(dao!!, capturesFromRemote, it)
                }
            } ?: loadRemote(lastCursor)?.let { capturesFromRemote ->
                val flow = captures.asMutable()
                // Append branch, used when there is no cache, or when something is already shown
                // and this is not a reset. Without a cache, reload also lands here, and then the
                // first page replaces the current list. A failed request yields null from
                // loadRemote, nothing is emitted, and the flow keeps its value, which stays
                // Loading if nothing was loaded before.
                val list = if (reset) mutableListOf<Capture>() else currentCaptures.toMutableList()
                // New items go through the same entity mapping as the cache, so ids and derived
                // states match those of cached captures.
                val newCapturesList = capturesFromRemote.map {
                    it.asCaptureEntity()
                }.map {
                    it.asCapture()
                }
                // Only the newly fetched page is scanned for a live capture needing a location;
                // captures already shown are left as they are.
                loadLocation(newCapturesList)
                list.addAll(newCapturesList)
                // distinctBy keeps the first occurrence, so an id that is already shown keeps its
                // existing object. For example, shown [A, B] plus fetched [B', C] emits [A, B, C].
                flow.emit(Resource.Ready(list.distinctBy { capture -> capture.id }))
            }
        }
    }

    /**
     * Looks up a location for the first LIVE capture in the list and no other. For example, in
     * [processing, live1, live2] only live1 gets a request, so at most one image-details call is
     * made per batch.
     */
    private suspend fun loadLocation(captures: List<Capture>) {
            captures.firstOrNull {
                it.state == CaptureState.LIVE
            }?.let{ capture ->
                capture.checkLocation()
            }
    }

    /**
     * Runs the single location lookup on this list and returns the same list object, so it can be
     * chained into an emit.
     */
    private suspend fun List<Capture>.withVerifiedLocation(): List<Capture> {
        loadLocation(this)
        return this
    }

    /**
     * Each step of this chain can stop it. The capture must be a RemoteCapture without a location,
     * its preview a network image, and the response a Success with at least two coordinates. The
     * token is read from accessTokenProvider at call time.
     */
    private suspend fun Capture.checkLocation() {
        this@checkLocation.takeIf {
            it is RemoteCapture && it.remoteImageLocation == null
        }?.previewImage
            ?.let {
                // A NoImage preview fails this cast and ends the chain with no request sent.
                it as? ImageResource.NetworkBasedImageResource
            }?.imageId
            ?.let {
                accessTokenProvider.accessToken to it
            }?.let { (token, id) ->
                brisariaServerFacade.loadImageDetails(id, token)
            }.let { response ->
                response as? Success<ImageDetailsResponse>
            } ?.data?.imageData?.imageDetails?.geometry?.coordinates
            ?.takeIf {
                // Fewer than two coordinates cannot form a point, so no location is set.
                it.size > 1
            }?.let {
                // The pair is swapped: element 1 goes first and element 0 second, so coordinates
                // [13.4, 52.5] build LatLng(52.5, 13.4).
                LatLng(it[1].toFloat(), it[0].toFloat())
            }?.also {
                (this@checkLocation as RemoteCapture).remoteImageLocation = it
            }
    }

    /**
     * Rewrites the cache and re-emits only when the first remote page is present, non-empty and
     * not field-for-field equal to the rows already shown. If the request failed, returned nothing
     * or matches, the cached list emitted earlier stays as the result.
     */
    private suspend fun updateCached(
        dao: CachedCapturesDao,
        capturesFromRemote: List<FeedItem>?,
        currentCache: List<CachedCaptureEntity>
    ) {
        capturesFromRemote?.takeIf {
            // An empty or failed remote page never wipes the cache, so the last good cached list
            // survives.
            it.isNotEmpty()
        }?.takeIf {
            // Both lists are sorted newest-created first (loadRemote and loadLocal), which lets
            // isEquals compare them by position.
            !isEquals(it, currentCache)
        }?.also {
            // Every row is deleted before insert, so rows for items no longer in the first remote
            // page disappear from the cache.
            dao.deleteAll()
            dao.insertAll(it.map {
                it.asCaptureEntity()
            })
        }?.let {
            val flow = captures.asMutable()
            // Reads back up to pageSize rows from offset 0 and wraps them in fresh RemoteCapture
            // objects, so locations found for the earlier list are looked up again.
            val list = dao.getResults(0, pageSize).map { cachedCaptureEntity ->
                cachedCaptureEntity.asCapture()
            }
            flow.emit(Resource.Ready(list.withVerifiedLocation()))
        }
    }


    /**
     * Reads at most pageSize rows from offset 0 and sorts them newest-created first, the same
     * order loadRemote gives the feed items.
     */
    private fun loadLocal(dao: CachedCapturesDao): List<CachedCaptureEntity> {
        return dao.getResults(0, pageSize).sortedByDescending { it.createdAtSeconds }
    }

    private fun CachedCaptureEntity.asCapture(): Capture {
            // A new wrapper per call; no RemoteCapture is reused between emits.
            return RemoteCapture(this)
    }

    /**
     * Returns the page's items newest-created first, or null when the response is not a Success or
     * any level of the feed data is missing. The cursor argument defaults to null, which asks for
     * the first page.
     */
    private suspend fun loadRemote(cursor: String? = null): List<FeedItem>? =
        brisariaServerFacade.loadUserFeed(userId = userId, token = accessTokenProvider.accessToken, pageSize = pageSize, cursor = cursor)
            .let {
                it as? Success<FeedResponse>
            }?.data?.let {
                // A page without an end cursor leaves lastCursor unchanged. The next append then
                // asks for that same cursor again, and distinctBy in loadMore drops the repeated
                // items.
                if (it.feedData?.user?.feed?.pageInfo?.endCursor != null) {
                    lastCursor = it.feedData?.user?.feed?.pageInfo!!.endCursor
                }
                it.feedData?.user?.feed?.feedItems?.sortedByDescending { feedItem -> feedItem.createdAtSeconds }
            }

    /**
     * Lists of different lengths never match. Otherwise items are compared in pairs at the same
     * position, so the same items in another order also count as different.
     */
    private fun isEquals(feedItems: List<FeedItem>, cachedCaptures: List<CachedCaptureEntity>): Boolean {
        if (feedItems.size != cachedCaptures.size) {
            return false
        }
        val zip = feedItems.zip(cachedCaptures)
        // True only when no pair differs; for two empty lists this is true, though updateCached
        // filters out an empty remote page before calling this.
        return !zip.any {
            !isEquals(it.first, it.second)
        }
    }

    /**
     * Field-by-field match of a feed item against its cached row. Timezone is among the
     * compared fields, so a change only there rewrites the cache.
     */
    private fun isEquals(feedItem: FeedItem, cachedCaptureEntity: CachedCaptureEntity): Boolean {
        // The key is checked only when the feed item has a sequenceKey. When it is null, the
        // cached key was built from clusterId and createdAtSeconds, and those two fields are
        // compared below anyway.
        feedItem.sequenceKey?.takeIf {
            cachedCaptureEntity.key != it
        }?.let { return false }
            if (cachedCaptureEntity.createdAtSeconds != feedItem.createdAtSeconds) {
                return false
            }
            if (cachedCaptureEntity.clusterId != feedItem.clusterId) {
                return false
            }
            if (cachedCaptureEntity.type != feedItem.type) {
                return false
            }
            if (cachedCaptureEntity.capturedAtSeconds != feedItem.capturedAtSeconds) {
                return false
            }
            if (cachedCaptureEntity.timezone != feedItem.timezone) {
                return false
            }
            // Uses the same thumbnail choice as asCaptureEntity, the 512 thumbnail first and then
            // the plain one, so an unchanged item compares equal to the row it produced.
            if (cachedCaptureEntity.thumbUrl != (feedItem.firstImage?.thumbUrl512 ?: feedItem.thumbUrl)) {
                return false
            }
            // Applies the same Int conversion asCaptureEntity uses when storing the count.
            if (cachedCaptureEntity.itemCount != feedItem.itemCount.toInt()) {
                return false
            }
            if (cachedCaptureEntity.imageId != feedItem.imageId) {
                return false
            }
            if (cachedCaptureEntity.status != feedItem.status) {
                return false
            }
            if (cachedCaptureEntity.anonymizationStatus != feedItem.anonymizationStatus) {
                return false
            }
            if (cachedCaptureEntity.initialProcessingStatus != feedItem.initialProcessingStatus) {
                return false
            }
            if (cachedCaptureEntity.errorCode != feedItem.errorCode) {
              return false
            }
            if (cachedCaptureEntity.tilerStatus != feedItem.tilerStatus) {
                return false
            }

    // Every compared field matched; userId is not among them, since all rows written here carry
    // this fetcher's userId.
    return true
    }

    /**
     * Maps one feed item to a cache row; isEquals compares against the same field choices, so both
     * must change together.
     */
    private fun FeedItem.asCaptureEntity(): CachedCaptureEntity {
        // Without a sequenceKey the key is clusterId followed by createdAtSeconds, for example
        // "c1" and 1700000000 give "c11700000000". The thumbnail prefers firstImage's 512 URL and
        // falls back to the item's thumbUrl.
        return CachedCaptureEntity(
            key = this.sequenceKey ?: (this.clusterId + this.createdAtSeconds),
            createdAtSeconds = this.createdAtSeconds,
            capturedAtSeconds = this.capturedAtSeconds,
            timezone = this.timezone,
            clusterId = this.clusterId,
            type = this.type,
            status = this.status,
            anonymizationStatus =this.anonymizationStatus,
            initialProcessingStatus = this.initialProcessingStatus,
            tilerStatus = this.tilerStatus,
            userId = this@CachedRemoteCapturesFetcher.userId,
            itemCount = this.itemCount.toInt(),
            thumbUrl = this.firstImage?.thumbUrl512 ?: this.thumbUrl,
            imageId = this.imageId,
            errorCode = this.errorCode,
        )
    }

}
