/*
 * Holds a single token string in one public field.
 */
package com.zenmenia.network;

public class TokenData {
    public String token;
}
