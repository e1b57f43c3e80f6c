// Stand-in for Firebase's FirebaseAuth: the sign-in service's entry point; the app only takes the instance.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }
}
