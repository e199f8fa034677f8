/*
 * Wraps a MeDataResponse in the public field named profile.
 */
package com.zenmenia.network;

import com.zentera.MeDataResponse;

public class MeData {
    public MeDataResponse profile;
}
