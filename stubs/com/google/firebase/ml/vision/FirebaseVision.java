// Stand-in for com.google.firebase.ml.vision.FirebaseVision from Firebase ML Kit, which can't be had here.
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.label.FirebaseVisionImageLabeler;

public class FirebaseVision {

    private static final FirebaseVision instance = new FirebaseVision();

    private FirebaseVision() {
    }

    public static FirebaseVision getInstance() {
        return instance;
    }

    /** A detector with the default options. */
    public FirebaseVisionFaceDetector getVisionFaceDetector() {
        return new FirebaseVisionFaceDetector();
    }

    /** A labeler with the default options. */
    public FirebaseVisionImageLabeler getOnDeviceImageLabeler() {
        return new FirebaseVisionImageLabeler();
    }
}
