// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), not the real library.
// No google-services configuration is built into this app, so no FirebaseApp is ever initialised:
// getApps finds none.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private FirebaseApp() {
    }

    public static List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>();
    }
}
