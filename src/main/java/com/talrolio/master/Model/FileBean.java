/*
 * Holds a file and its length, both set once in the constructor and only read afterwards, since
 * there are no setters.
 */
package com.talrolio.master.Model;

import java.io.File;

/**
 * A recording and its length in seconds.
 */
public class FileBean {

    private File file;
    private int fileLength;

    public FileBean(File file, int fileLength) {
        this.file = file;
        this.fileLength = fileLength;
    }

    public File getFile() {
        return file;
    }

    public int getFileLength() {
        return fileLength;
    }
}
