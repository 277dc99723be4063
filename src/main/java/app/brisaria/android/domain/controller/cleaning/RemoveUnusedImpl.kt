/*
 * Tidies the app's default SharedPreferences. One method rewrites a legacy upload setting under
 * its newer key, and the other deletes a fixed set of keys in a single edit. Both stage their
 * changes on one Editor and commit with apply, so the write is asynchronous and nothing is
 * returned. The methods share no state and can run in either order, because the cleaning list does
 * not include the key that migration reads.
 */
package app.brisaria.android.domain.controller.cleaning

import android.content.Context

import androidx.preference.PreferenceManager

class RemoveUnusedImpl : RemoveUnusedData{

    override fun migrateOldPreferences(context: Context){
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        // Migration runs only while the old key exists, so a repeat call finds nothing and leaves
        // the new key as it is.
        if (preferences.contains("pref_key_upload_over_cell")) {
            val overCell = preferences.getBoolean("pref_key_upload_over_cell", false)
            // The value is inverted: over-cell true becomes wifi-only false, and false becomes
            // true; the old key is removed in the same edit.
            editor.putBoolean("pref_key_upload_wifi_only", !overCell)
                .remove("pref_key_upload_over_cell")
        }
        editor.apply()
    }

    override fun cleanSharedPreferences(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .remove("pref_key_camera_focus_mode")
            .remove("pre_key_sequences_to_upload")
            .remove("mly_users_engagement_survey_key")
            .remove("pref_key_force_legacy_camera_api")
            .remove("pref_key_pause_on_tilt")
            .remove("pref_key_max_tilt")
            .remove("pref_key_auto_break_sequences")
            .remove("pref_key_show_detailed_stats")
            .remove("pref_key_skip_location_check")
            .remove("pref_key_camera_delay_min_threshold_millis")
            .remove("pref_key_active_project_name")
            .remove("pref_key_active_project_id")
            .remove("pref_use_volume_buttons")
            .remove("current_capture_mode")
            .remove("current_direction_mode")
            .remove("pref_key_camera_pause_downwards")
            .remove("pref_key_pause_on_shake")
            .remove("pref_prevent_overheating")
            .remove("pref_key_capture_pause_on_tilt")
            .remove("pref_key_battery_threshold")
            .remove("pref_key_diskspace_threshold")
            .remove("pref_key_min_sequence_break_distance")
            .remove("pref_2_0_camera_fragment")
            .remove("pref_key_capture_distance")
            .remove("pref_key_blocked_addresses")
            .remove("pref_key_distance_mode")
            .remove("pref_key_make_shutter_sound")
            .remove("pref_key_sequence_capture_delay")
            .remove("key_pref_offset")
            .remove("pref_key_relaxed_accuracy_limits")
            .remove("pref_take_lowres_pics")
            .remove("pref_key_capture_max_tilt")
            .remove("pref_key_write_trace")
            .remove("pref_mly_key_camera_first_time_rotation")
            .remove("pref_map_preview")
            .apply()
    }

}
