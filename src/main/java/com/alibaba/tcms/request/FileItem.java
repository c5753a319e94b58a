/*
 * Immutable wrapper around a File; BaseRequest reads it through the package-private getter and
 * skips null files.
 */
package com.alibaba.tcms.request;

import java.io.File;

/**
 * A file sent as one part of a multipart POST.
 */
public class FileItem {

    private final File file;

    public FileItem(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }
}
