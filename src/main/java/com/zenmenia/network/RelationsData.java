/*
 * Wraps a list of RelationResponse items in the public field named relations.
 */
package com.zenmenia.network;

import com.zenmenia.RelationResponse;

import java.util.ArrayList;

public class RelationsData {
    public ArrayList<RelationResponse> relations;
}
