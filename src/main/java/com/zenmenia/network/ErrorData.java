/*
 * Holds an optional nested error that carries a message string and an int code.
 */
package com.zenmenia.network;

public class ErrorData {

    static public class Error {
        public String message;
        public int code;
    }

    public Error error;
}
