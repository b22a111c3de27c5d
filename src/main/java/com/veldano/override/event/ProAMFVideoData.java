/*
 * Extends the RTMP video event with codec id and config setters, a static deepCopy from any video
 * event, and a duplicate made by writing this event with writeExternal into an in-memory object
 * stream and reading it back into a new instance. writeExternal and readExternal must stay in
 * step: base fields first, then codec id, then the config flag.
 */
package com.veldano.override.event;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Header;

public class ProAMFVideoData extends VideoData {

    public ProAMFVideoData() {
        super();
    }

    public ProAMFVideoData(IoBuffer data, boolean copy) {
        super(data, copy);

    }

    public void setCodecId(int val) {
        codecId = val;
    }

    public void setConfig(boolean val) {
        config = val;
    }

    @Override
    public VideoData duplicate() throws IOException, ClassNotFoundException {
        ProAMFVideoData result = new ProAMFVideoData();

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
     * Only the payload, a cloned header, source type, source and timestamp come from the given
     * event; codec id and config flag are not set.
     */
    public static ProAMFVideoData deepCopy(VideoData copy) {
        ProAMFVideoData result = new ProAMFVideoData(copy.getData(), true);

        Header header = copy.getHeader();
        if (header != null) {
            result.setHeader(header.clone());
        }
        result.setSourceType(copy.getSourceType());
        result.setSource(copy.getSource());
        result.setTimestamp(copy.getTimestamp());

        return result;
    }

}
