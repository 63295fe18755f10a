// A stand-in for Android's removed com.android.internal.http.multipart classes: a file part, sent
// under the file's name.
package com.android.internal.http.multipart;

import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;

public class FilePart extends Part {

    private final String name;
    private final File file;

    public FilePart(String name, File file) {
        this.name = name;
        this.file = file;
    }

    @Override
    void addTo(MultipartEntityBuilder builder) {
        builder.addBinaryBody(name, file);
    }
}
