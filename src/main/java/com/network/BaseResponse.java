/*
 * Generic response envelope with a metadata map and a typed data payload.
 */
package com.network;

import java.util.Map;

public class BaseResponse<T> {
    public Map<String,Object> meta;
    public T data;
}
