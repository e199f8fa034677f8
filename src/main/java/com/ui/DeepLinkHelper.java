/*
 * Holds a map from string keys to DeepLinkTarget entries; createTargetMap builds and returns a
 * new, empty map.
 */
package com.ui;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkHelper {

    Map<String, DeepLinkTarget> targetMap = new HashMap<>();

    private static Map<String, DeepLinkTarget> createTargetMap() {
        Map<String, DeepLinkTarget> resultMap = new HashMap<String, DeepLinkTarget>();


        return resultMap;
    }
}
