// Stand-in for Firebase Remote Config's FirebaseRemoteConfig, not the real library. As the library
// does, getInstance fails while no default FirebaseApp is initialised, and here none ever is
// (see FirebaseApp), so no instance exists and its members are never reached.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {
    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
    }

    public void setDefaults(int resourceId) {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
    }

    public Task<Boolean> fetchAndActivate() {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
    }

    public boolean getBoolean(String key) {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
    }

    public String getString(String key) {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
    }
}
