/*
 * Holds one File, given to the constructor or to setFile; the no-argument constructor leaves it
 * null.
 */
package com.veldano.io.mp3;

import java.io.File;

public class MP3Writer {
    private File file;
    public MP3Writer(File file) {
        this.file = file;
    }
    public MP3Writer() {
        
    }

    public void setFile(File f) {
        this.file = f;
    }

    public File getFile() {
        return this.file;
    }

}
