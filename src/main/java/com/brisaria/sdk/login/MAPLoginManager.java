package com.brisaria.sdk.login;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.Nullable;

import com.brisaria.sdk.internal.user.CurrentUserRepository;
import com.brisaria.sdk.metadata.MAPUser;

/**
 * A singleton that manages the current logged in user
 * in the application.
 */

@SuppressLint({"AndroidLint", "BadMethodUse-android.app.Activity.startActivityForResult"})
public class MAPLoginManager {

    private static MAPLoginManager mapLoginManager;

    private MAPLoginManager() {}

    // Creates the instance on the first call and returns that same one afterwards.
    public static MAPLoginManager getInstance() {
        if(mapLoginManager == null) {
            mapLoginManager = new MAPLoginManager();
        }
        return mapLoginManager;
    }

    /**
     * Allows you to get the current {@link MAPUser} instance.
     * @param context android context
     * @return the current {@link MAPUser}. Null if there is no user.
     */
    @Nullable
    public MAPUser getCurrentUser(Context context) {
        return CurrentUserRepository.read(context);
    }

    // Replaces nothing here: storing is left entirely to CurrentUserRepository.create.
    public void setCurrentUser(Context context, MAPUser mapUser) {
        CurrentUserRepository.create(context, mapUser);
    }

    public void removeCurrentUser(Context context){
        CurrentUserRepository.delete(context);
    }
}
