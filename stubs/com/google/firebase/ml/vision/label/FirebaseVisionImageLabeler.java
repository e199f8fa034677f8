// Stand-in for com.google.firebase.ml.vision.label.FirebaseVisionImageLabeler from Firebase ML Kit, which can't be had here.
// There is no labeling model here: like the face detector, it sees a person in every picture
// (each one has decoded, see FirebaseVisionImage).
package com.google.firebase.ml.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionImageLabeler {

    public FirebaseVisionImageLabeler() {
    }

    /** Succeeds with one label, "Person" at confidence 1; the listeners run on the main thread. */
    public Task<List<FirebaseVisionImageLabel>> processImage(FirebaseVisionImage image) {
        List<FirebaseVisionImageLabel> labels = new ArrayList<>();
        labels.add(new FirebaseVisionImageLabel("Person", 1f));
        return Tasks.forResult(labels);
    }
}
