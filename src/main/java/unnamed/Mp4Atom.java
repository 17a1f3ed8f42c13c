package unnamed;

/**
 * A class representing one MP4 atom.
 */
class Mp4Atom {

    private int size;
    private int type;
    private byte version;
    private int flags;
    private byte[] data;
    private Mp4Atom[] children;
    private Mp4Atom parent;

    /**
     * Constructor for a container atom.
     *
     * @param typeName A 4-character name of the atom type to create.
     */
    public Mp4Atom(String typeName) {
        size = 8;                       // 8 bytes of header (size + name)
        type = parseType(typeName);
        data = null;
        children = null;
        // -1 marks an atom with no version and flags. updateSize and toBytes then leave out those
        // 4 bytes.
        version = -1;
        flags = 0;
    }

    /**
     * Constructor for a full atom (containing version and flags).
     *
     * @param typeName A 4-character name of the atom type to create.
     * @param version  The MPEG-4 version (0, 1, ...) for this atom.
     * @param flags    A 24-bit bitmask (stored in a 32-bit int).
     */
    public Mp4Atom(String typeName, byte version, int flags) {
        size = 12;                      // 12 bytes of header (size + name + version + flags[3])
        type = parseType(typeName);
        data = null;
        children = null;
        this.version = version;
        this.flags = flags;
    }

    /**
     * Updates this atom's size based on the sizes of its children, then its parent's size.
     */
    private void updateSize() {
        int s = 8;
        if (version >= 0) {
            s += 4;
        }
        if (data != null) {
            s += data.length;
        } else if (children != null) {
            for (Mp4Atom child : children) {
                s += child.getSize();
            }
        }
        size = s;
        if (parent != null) {
            parent.updateSize();
        }
    }

    /**
     * @return This atom's 32-bit size.
     */
    public int getSize() {
        return size;
    }

    /**
     * Parses an input string (which should always be 4 ASCII characters) to
     * a 32-bit integer to be used as the atom's type.
     *
     * @param type The input string (which should always be 4 ASCII characters).
     * @return A 32-bit integer representing the four ASCII characters.
     */
    private int parseType(String type) {
        return ((byte) type.charAt(0) << 24) |
                ((byte) type.charAt(1) << 16) |
                ((byte) type.charAt(2) << 8) |
                (byte) type.charAt(3);
    }

    /**
     * @return A 4-character name representing the atom's type.
     */
    public String getTypeName() {
        String name = "";
        name += (char) (byte) ((type >> 24) & 0xFF);
        name += (char) (byte) ((type >> 16) & 0xFF);
        name += (char) (byte) ((type >> 8) & 0xFF);
        name += (char) (byte) (type & 0xFF);
        return name;
    }

    /**
     * Sets this atom's data block. Can only be used on atoms which don't have
     * children. Automatically updates the size of this atom, and any parent
     * atoms.
     *
     * @param data An array of data bytes.
     * @return Whether the data was set (this will be false if the atom has children).
     */
    public boolean setData(byte[] data) {
        if (children == null && data != null) {
            this.data = data;
            updateSize();
            return true;
        }
        return false;
    }

    /**
     * @return This atom's data block, or null if it has children. Note that
     * this is not a copy of the internal byte array, so modifying it
     * may cause corruption of the file contents. To modify an atom's
     * data, use {@link #setData(byte[])}.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Adds a child atom of this atom. Can only be used on atoms which don't
     * have data of their own. Automatically updates the size of this atom,
     * and any parent atoms.
     *
     * @param child A child Mp4Atom to add to this Mp4Atom.
     * @return Whether the child was added (this will be false if the atom already has data).
     */
    public boolean addChild(Mp4Atom child) {
        if (data == null && child != null) {
            Mp4Atom[] newChildren = new Mp4Atom[children != null ? children.length + 1 : 1];
            if (children != null) {
                System.arraycopy(children, 0, newChildren, 0, children.length);
            }
            newChildren[newChildren.length - 1] = child;
            children = newChildren;
            child.parent = this;
            updateSize();
            return true;
        }
        return false;
    }

    /**
     * Recursively searches the tree branches below this atom for an node
     * specified by a period-separated "path", for example "trak.mdia.minf".
     * Ancestor atoms will be ignored, i.e. a call to {@code esds.findChild("trak.mdia")}
     * will return null even if esds is a child of trak.mdia.
     *
     * @param path A list of period-separated atom names to identify the path to
     *             the child atom of interest. If the path only contains one segment,
     *             only immediate children will be searched.
     * @return The Mp4Atom at the end of the path, or null if not found.
     */
    public Mp4Atom findChild(String path) {
        if (children == null) {
            return null;
        }

        String[] parts = path.split("\\.", 2);

        for (Mp4Atom child : children) {
            if (child.getTypeName().equals(parts[0])) {
                return parts.length == 1 ? child : child.findChild(parts[1]);
            }
        }
        return null;
    }

    /**
     * Converts the entire atom into a byte array, ready to write to a file.
     *
     * @return A byte[] containing valid MP4 data describing this atom.
     */
    public byte[] toBytes() {
        byte[] intermediate = new byte[size];
        int pos = 0;
        intermediate[pos++] = (byte) ((size >> 24) & 0xFF);
        intermediate[pos++] = (byte) ((size >> 16) & 0xFF);
        intermediate[pos++] = (byte) ((size >> 8) & 0xFF);
        intermediate[pos++] = (byte) (size & 0xFF);
        intermediate[pos++] = (byte) ((type >> 24) & 0xFF);
        intermediate[pos++] = (byte) ((type >> 16) & 0xFF);
        intermediate[pos++] = (byte) ((type >> 8) & 0xFF);
        intermediate[pos++] = (byte) (type & 0xFF);
        if (version >= 0) {
            intermediate[pos++] = version;
            intermediate[pos++] = (byte) ((flags >> 16) & 0xFF);
            intermediate[pos++] = (byte) ((flags >> 8) & 0xFF);
            intermediate[pos++] = (byte) (flags & 0xFF);
        }
        if (data != null) {
            System.arraycopy(data, 0, intermediate, pos, data.length);
        } else if (children != null) {
            for (Mp4Atom child : children) {
                byte[] childBytes = child.toBytes();
                System.arraycopy(childBytes, 0, intermediate, pos, childBytes.length);
                pos += childBytes.length;
            }
        }
        return intermediate;
    }

    @Override
    public String toString() {
        byte[] bytes = this.toBytes();
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            if (i % 8 == 0 && i > 0) {
                result += "\n";
            }
            result += String.format("0x%02X", bytes[i]);
            if (i < bytes.length - 1) {
                result += ",";
                if (i % 8 < 7) {
                    result += " ";
                }
            }
        }
        return result + "\n";
    }
}
