/*
 * Keeps a four-field user profile in private SharedPreferences; load reads it back and save writes
 * it, then invalidates all delivery packages.
 */
package com.example.minimalcamerarecorder

import android.content.Context

object LocalUserProfile {
    /**
     * Every field defaults to an empty string, which is also what load returns for keys never
     * saved.
     */
    data class Profile(val name: String = "", val department: String = "", val position: String = "", val phone: String = "")

    private const val PREFERENCES = "local_user_profile"

    fun load(context: Context): Profile {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return Profile(
            name = preferences.getString("name", "").orEmpty(),
            department = preferences.getString("department", "").orEmpty(),
            position = preferences.getString("position", "").orEmpty(),
            phone = preferences.getString("phone", "").orEmpty(),
        )
    }

    /**
     * Each field is trimmed and then cut to a maximum length, for example a 25-character name is
     * stored as its first 20 characters.
     */
    fun save(context: Context, profile: Profile) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString("name", profile.name.trim().take(20))
            .putString("department", profile.department.trim().take(30))
            .putString("position", profile.position.trim().take(30))
            .putString("phone", profile.phone.trim().take(20))
            .apply()
        // Every save invalidates all delivery packages, even when no field changed.
        ProjectStore.invalidateAllDeliveryPackages(context)
    }
}
