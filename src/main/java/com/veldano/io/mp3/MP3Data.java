package com.veldano.io.mp3;

public class MP3Data {
    // the data inside the frame
}
