// Stand-in for com.google.firebase.ml.vision.label.FirebaseVisionImageLabel from Firebase ML Kit, which can't be had here.
package com.google.firebase.ml.vision.label;

public class FirebaseVisionImageLabel {

    private final String text;
    private final float confidence;

    FirebaseVisionImageLabel(String text, float confidence) {
        this.text = text;
        this.confidence = confidence;
    }

    public String getText() {
        return text;
    }

    /** From 0 to 1. */
    public float getConfidence() {
        return confidence;
    }
}
