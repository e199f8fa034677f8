// Stand-in for com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector from Firebase ML Kit, which can't be had here.
// There is no detection model here: every picture (each one has decoded, see FirebaseVisionImage)
// is taken to show one face.
package com.google.firebase.ml.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionFaceDetector {

    public FirebaseVisionFaceDetector() {
    }

    /** Succeeds with a list of one face; the listeners run on the main thread. */
    public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        List<FirebaseVisionFace> faces = new ArrayList<>();
        faces.add(new FirebaseVisionFace());
        return Tasks.forResult(faces);
    }
}
