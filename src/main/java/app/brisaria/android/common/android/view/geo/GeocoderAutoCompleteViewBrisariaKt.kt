package app.brisaria.android.common.android.view.geo
