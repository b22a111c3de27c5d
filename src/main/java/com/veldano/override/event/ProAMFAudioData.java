/*
 * Extends the RTMP audio event with codec id and config setters, a copy made by round-tripping
 * through an in-memory object stream, and a per-packet duration estimate. duplicate writes this
 * event with writeExternal and reads it back into a new instance with readExternal, so both must
 * keep the same order: base fields, codec id, config flag. getDuration reads the first four
 * payload bytes of AAC config packets and then rewinds the buffer.
 */
package com.veldano.override.event;

import com.veldano.media.codec.AACCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.message.Header;

public class ProAMFAudioData extends AudioData {


    public ProAMFAudioData() {
    }

    public ProAMFAudioData(IoBuffer data, boolean copy) {
        super(data, copy);

    }

    public void setCodecId(int val) {
        codecId = val;
    }

    public void setConfig(boolean val) {
        config = val;
    }

    @Override
    public ProAMFAudioData duplicate() throws IOException, ClassNotFoundException {
        ProAMFAudioData result = new ProAMFAudioData();

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bout);
        writeExternal(out);
        out.close();

        byte[] bits = bout.toByteArray();
        bout.close();

        ByteArrayInputStream bin = new ByteArrayInputStream(bits);
        ObjectInputStream in = new ObjectInputStream(bin);
        result.readExternal(in);
        in.close();
        bin.close();

        if (header != null) {
            result.setHeader(header.clone());
        }

        result.setSourceType(sourceType);
        result.setSource(source);
        result.setTimestamp(timestamp);

        return result;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);

        if (codecId == -1) {
            codecId = input.readInt();
            config = input.readBoolean();
        }
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);

        output.writeInt(codecId);
        output.writeBoolean(config);
    }

    /**
     * Takes only the payload, a cloned header, source type, source and timestamp from the given
     * event; codec id and config flag are not set.
     */
    public static ProAMFAudioData deepCopy(AudioData copy) {
        ProAMFAudioData result = new ProAMFAudioData(copy.getData(), true);

        Header header = copy.getHeader();
        if (header != null) {
            result.setHeader(header.clone());
        }
        result.setSourceType(copy.getSourceType());
        result.setSource(copy.getSource());
        result.setTimestamp(copy.getTimestamp());

        return result;
    }

    /**
     * Result is in milliseconds per packet: 40 for codec id 11, a value from the AAC sample rate
     * for codec id 10 config packets, and 20 otherwise.
     */
    public long getDuration() {
        long duration = 20L;
        switch (codecId) {
            case 10: // AAC
                // The sample rate index joins bits 2-0 of byte 2 with the top bit of byte 3, so
                // bytes 0x12 and 0x80 give (2 << 1) | 1 = 5. The table value is divided by 1000 as
                // an integer, so an entry of 44100 gives 44, and 1024.0 / 44 rounds to 23.
                if (isConfig()) {
                    // the two bytes of the audio tag prefix, then the decoder config
                    byte[] header = new byte[4];
                    data.get(header);
                    // get moved the position forward by four; rewinding returns it to zero so
                    // later readers see the whole payload.
                    data.rewind();
                    //pull the sample rate index
                    int samplingRate = (header[2] & 0x07) << 1 | header[3] >> 7 & 0x01;
                    //pull the AAC sampling rate from the config data
                    int aacSampleRate = AACCodec.AAC_SAMPLERATES[samplingRate] / 1000;
                    //calculate duration
                    duration = Math.round((1024.0 / aacSampleRate));
                }
                break;
            case 11: // Speex
                duration = 40;
                break;
            default:
                break;

        }
        return duration;
    }

}
