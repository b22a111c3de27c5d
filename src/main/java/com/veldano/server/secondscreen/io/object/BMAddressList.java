/*
 * Carries BMAddress objects as an int count followed by each address as a nested object. The list
 * is held by reference, so getList and setList share it with callers and changes made through
 * either side show here.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Transfers a list of address objects.
 */
public class BMAddressList implements BMExternalisable {

	private static final short classId = 2;

	private List<BMAddress> list;
	
    public BMAddressList() {
        list = new ArrayList<BMAddress>(1);
    }
    
    /**
     * Adds provided address to list.
     * 
     * @param address
     *            Address to add.
     */
    public void addAddress(BMAddress address) {
        list.add(address);
    }
    
	@Override
	public void readExternal(BMStream s) throws IOException, ClassNotFoundException {
		// Empties the old list object, which a caller may still hold from getList or setList,
		// before a new list replaces it.
		if (list != null) {
            list.clear();
        }
        int size = s.readInt();
        // A negative count such as -1 is rejected; a count of 0 yields an empty list.
        if (size < 0) {
            throw new IOException("Invalid address list size: " + size);
        }
        list = new ArrayList<BMAddress>();
        for (int i = 0; i < size; i++) {
            list.add((BMAddress) s.readObject());
        }

	}

	@Override
	public void writeExternal(BMStream s) throws IOException {
		s.writeInt(list.size());
		for (BMAddress address : list) {
			s.writeObject(address);
		}

	}

	@Override
	public short getClassId() {
		return classId;
	}
	
	/**
	 * @return the list
	 */
	public List<BMAddress> getList() {
		return list;
	}

	/**
	 * @param list the list to set
	 */
	public void setList(List<BMAddress> list) {
		this.list = list;
	}
}
