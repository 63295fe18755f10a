// A stand-in for Android's removed com.android.internal.http.multipart classes: a text part in the
// given charset.
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class StringPart extends Part {

    private final String name;
    private final String value;
    private final String charset;

    public StringPart(String name, String value, String charset) {
        this.name = name;
        this.value = value;
        this.charset = charset;
    }

    @Override
    void addTo(MultipartEntityBuilder builder) {
        builder.addTextBody(name, value, ContentType.create("text/plain", charset));
    }
}
