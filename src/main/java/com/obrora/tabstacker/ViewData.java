/*
 * Converts a view hierarchy's saved state, which Android keys by view id in a SparseArray, into a
 * Bundle keyed by the decimal text of each id, and back again.
 */
package com.obrora.tabstacker;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.View;

class ViewData {

    static Bundle saveViewHierarchy(@NonNull View view){
        Bundle bundle = new Bundle();
        SparseArray<Parcelable> sparseArray = new SparseArray<>();
        view.saveHierarchyState(sparseArray);
        int id;
        for (int i = 0, sparseArraySize = sparseArray.size(); i < sparseArraySize; i++) {
            id = sparseArray.keyAt(i);
            Parcelable parcelable = sparseArray.get(id);
            // An id such as 42 is stored under the key "42", which restoreView parses back into
            // the integer.
            bundle.putParcelable(id + "", parcelable);
        }
        return bundle;
    }

    static void restoreView(Bundle bundle, @NonNull View view){
        // A null bundle means nothing was saved, so the view is left as it is.
        if(bundle == null)
            return;
        SparseArray<Parcelable> sparseArray = new SparseArray<>();
        for(String id: bundle.keySet()){
            Parcelable parcelable = bundle.getParcelable(id);
            // Keys that are not integer strings throw NumberFormatException here.
            sparseArray.put(Integer.parseInt(id), parcelable);
        }
        view.restoreHierarchyState(sparseArray);
    }

}
