/*
 * Holds a fixed list of three community news card items built positionally: image link, a null
 * second argument, a timestamp in epoch milliseconds, an optional title, body text and a post
 * link. The JvmName annotation sets the Java class name for this file's top-level members.
 */
@file:JvmName("HomepageViewModelKt")

package app.brisaria.android.presentation.homepage

/**
 * Timestamps fall in descending order, newest first, and the second item passes null for both
 * image and title, so anything rendering these cards must handle both being absent.
 */
internal val mockCommunityNewsItems = listOf(
    CommunityNewsCardItem(
        "https://pbs.twimg.com/media/Fnt6V6uXgAE0k0I?format=jpg&name=medium",
        null,
        1698069700729L,
        "Video Support Arrives to Brisaria",
        "Now you can upload your video files to Brisaria directly in GoPro and CAMM formats with the Desktop Uploader and brisaria_tools.",
        "https://social.example/newsroom/status/1620023127379161093",
    ),
    CommunityNewsCardItem(
        null,
        null,
        1693163700729L,
        null,
        "The Brisaria team is thrilled to be attending \n@sotmus\n  in the flesh this year.\n\nJoin us for 'An end-to-end look at mapping pedestrian infrastructure in OpenStreetMap' with \n@mapper_example\n on April 1st.\n\nLooking forward to seeing the #openstreetmap community in \n@cityoftucson\n.",
        "https://social.example/newsroom/status/1492213264503099395",
    ),
    CommunityNewsCardItem(
        "https://pbs.twimg.com/card_img/1715415870397153280/inqodsQ1?format=jpg&name=small",
        null,
        1653163700729L,
        "Announcing the Overture Map Foundation.",
        "Collaboration and open data is critical to map the world. Brisaria and the maps team at Meta are excited to work with Microsoft, AWS, TomTom, and the \n@linuxfoundation\n towards this goal.",
        "https://social.example/newsroom/status/1603425652991926272",
    ),
)
