/*
 * Contract for objects that write and read themselves through a BMStream and report a short class
 * id.
 */
package com.veldano.server.secondscreen.io;

import java.io.IOException;

public interface BMExternalisable {

    public void readExternal(BMStream stream) throws IOException, ClassNotFoundException;

    public void writeExternal(BMStream stream) throws IOException;

    public short getClassId();

}
