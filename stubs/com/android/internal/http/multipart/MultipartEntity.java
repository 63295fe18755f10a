// A stand-in for Android's removed com.android.internal.http.multipart classes: the parts in order as
// one multipart/form-data HttpEntity, built by httpmime.
package com.android.internal.http.multipart;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.params.HttpParams;

public class MultipartEntity extends HttpEntityWrapper {

    public MultipartEntity(Part[] parts, HttpParams params) {
        super(build(parts));
    }

    private static HttpEntity build(Part[] parts) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (Part part : parts) {
            part.addTo(builder);
        }
        return builder.build();
    }
}
