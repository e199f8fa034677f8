// Stand-in for com.google.firebase.auth.AuthResult from Firebase Auth, which can't be had here.
// The app only uses the type.
package com.google.firebase.auth;

public interface AuthResult {
}
