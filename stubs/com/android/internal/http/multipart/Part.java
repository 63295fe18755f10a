// A stand-in for Android's removed com.android.internal.http.multipart classes: one named part of a
// multipart body, handed on to httpmime.
package com.android.internal.http.multipart;

import org.apache.http.entity.mime.MultipartEntityBuilder;

public abstract class Part {

    abstract void addTo(MultipartEntityBuilder builder);
}
