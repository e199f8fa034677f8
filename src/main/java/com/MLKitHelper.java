/*
 * Runs one of two on-device vision checks on an image and reports the result through one listener
 * interface. The face check passes when the detector returns a non-empty list. The label check
 * passes on the first label whose lower-cased text is in PERSON_LABELS with confidence of at least
 * MIN_LABEL_CONFIDENCE. When a detector fails, the listener gets a failed check carrying the
 * exception's message.
 */
package com;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.label.FirebaseVisionImageLabel;

import java.util.Arrays;
import java.util.List;

/**
 * Checks that a profile picture shows a person, with on-device ML Kit. Callers try face
 * detection first and label detection when it fails. Each check calls its listener exactly once,
 * on the main thread.
 */
public class MLKitHelper {

    /**
     * The image and uri are handed back unchanged, so a caller can start the other check on the
     * same picture from onCheckFailed.
     */
    public interface FirebaseVisionCheckListener {
        void onCheckSuccess(FirebaseVisionImage image, Uri uri);

        /**
         * message is "No face found", "No person found", or the exception's message, which may be
         * null.
         */
        void onCheckFailed(FirebaseVisionImage image, Uri uri, String message);
    }

    /** Labels that count as showing a person, in lower case. */
    private static final List<String> PERSON_LABELS = Arrays.asList("person", "people", "face", "selfie");
    /**
     * The comparison is >=, so a label at exactly 0.5 counts.
     */
    private static final float MIN_LABEL_CONFIDENCE = 0.5f;

    /**
     * Succeeds when at least one face is found.
     */
    public static void startFaceDetection(final FirebaseVisionImage image, final Uri uri, final FirebaseVisionCheckListener listener) {
        FirebaseVision.getInstance().getVisionFaceDetector().detectInImage(image)
                .addOnSuccessListener(new OnSuccessListener<List<FirebaseVisionFace>>() {
                    @Override
                    public void onSuccess(List<FirebaseVisionFace> faces) {
                        // A null list is treated the same as an empty one.
                        if (faces != null && !faces.isEmpty()) {
                            listener.onCheckSuccess(image, uri);
                        } else {
                            listener.onCheckFailed(image, uri, "No face found");
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A detector error reaches the same callback as an empty result; only the
                        // message differs.
                        listener.onCheckFailed(image, uri, e.getMessage());
                    }
                });
    }

    /**
     * Succeeds when a label naming a person is found with at least MIN_LABEL_CONFIDENCE.
     */
    public static void startLabelDetection(final FirebaseVisionImage image, final Uri uri, final FirebaseVisionCheckListener listener) {
        FirebaseVision.getInstance().getOnDeviceImageLabeler().processImage(image)
                .addOnSuccessListener(new OnSuccessListener<List<FirebaseVisionImageLabel>>() {
                    @Override
                    public void onSuccess(List<FirebaseVisionImageLabel> labels) {
                        if (labels != null) {
                            // Labels are checked in the order the labeler returns them, and the
                            // first match ends the loop.
                            for (FirebaseVisionImageLabel label : labels) {
                                // For example, "Person" at 0.72 lower-cases to "person" and
                                // passes, while "Face" at 0.45 fails on confidence. A null text is
                                // rejected before toLowerCase is called.
                                if (label.getConfidence() >= MIN_LABEL_CONFIDENCE
                                        && label.getText() != null
                                        && PERSON_LABELS.contains(label.getText().toLowerCase())) {
                                    listener.onCheckSuccess(image, uri);
                                    // Without this return, the failure call below would also fire
                                    // after a success.
                                    return;
                                }
                            }
                        }
                        // This is reached when labels is null or empty, or when no label matches.
                        listener.onCheckFailed(image, uri, "No person found");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        listener.onCheckFailed(image, uri, e.getMessage());
                    }
                });
    }
}
