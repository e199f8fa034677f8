// Stand-in for com.google.firebase.ml.vision.face.FirebaseVisionFace from Firebase ML Kit, which can't be had here.
// A face found in a picture; the app reads none of its details.
package com.google.firebase.ml.vision.face;

public class FirebaseVisionFace {

    FirebaseVisionFace() {
    }
}
