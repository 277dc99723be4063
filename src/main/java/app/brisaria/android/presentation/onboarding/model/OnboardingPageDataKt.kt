/*
 * Defines the fixed onboarding pages in display order, the starting index and the page count.
 */
@file:JvmName("OnboardingPageDataKt")

package app.brisaria.android.presentation.onboarding.model

import com.brisaria.app.R

val onboardingPagesData: Array<OnboardingPageData> = arrayOf(
    OnboardingPageData(
        R.string.onboarding_page_1_title,
        R.string.onboarding_page_1_description,
        R.drawable.onboarding_image_1
    ),
    OnboardingPageData(
        R.string.onboarding_page_2_title,
        R.string.onboarding_page_2_description,
        R.drawable.onboarding_image_2
    ),
    OnboardingPageData(
        R.string.onboarding_page_3_title,
        R.string.onboarding_page_3_description,
        R.drawable.onboarding_image_3
    )
)

/**
 * Index into onboardingPagesData, so the first page is shown first.
 */
const val initialPage = 0

/**
 * Derived from the array, so it stays 3 unless pages are added or removed.
 */
val pagesAmount = onboardingPagesData.size
