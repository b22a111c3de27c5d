package com.veldano.io.mp3;

public class MP3Frame {
    private MP3Header header;
    private MP3Data data;

    // return the frame header
    public MP3Header readHeader()
    {
        return header;
    }

    // return the frame data
    public MP3Data readData()
    {
        return data;
    }
    
}
