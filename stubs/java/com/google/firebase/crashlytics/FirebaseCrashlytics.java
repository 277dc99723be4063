/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics). The served library
 * cannot start here: it needs the FirebaseApp that google-services.json and the merged library
 * manifests set up, and the build id that the Crashlytics Gradle plugin writes. Only the members the
 * app calls; nothing is reported anywhere, the collection switch is only remembered.
 */
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void recordException(Throwable throwable) {
    }
}
