/*
 * Serialises a battle record to streams. read and write share one field order: five ints, the
 * label, then a length-prefixed int array. write turns a null label into an empty string and a
 * null array into length 0, so each reads back as empty rather than null.
 */
package game.battle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.StreamUtil;

/**
 * ストリームで読み書きするレコード。
 */
public final class Record {
    public int index;
    public int state;
    public int value;
    public int slot;
    public int group;
    public String label;
    public int[] values;

    /**
     * values stays null here; write still handles that case.
     */
    public Record() {
        this.index = -1;
        this.state = 0;
        this.value = 0;
        this.slot = -1;
        this.group = -1;
        this.label = "";
    }

    public Record(int index, int state, int value, int slot, int group, String label, int[] source) {
        this.index = index;
        this.state = state;
        this.value = value;
        this.slot = slot;
        this.group = group;
        this.label = label;
        this.values = null;
        // Copies source, so later changes to the caller's array do not reach this record.
        if (source != null) {
            this.values = new int[source.length];
            System.arraycopy(source, 0, this.values, 0, this.values.length);
        }
    }

    public final void read(InputStream stream) throws IOException {
        this.index = StreamUtil.readInt(stream);
        this.state = StreamUtil.readInt(stream);
        this.value = StreamUtil.readInt(stream);
        this.slot = StreamUtil.readInt(stream);
        this.group = StreamUtil.readInt(stream);
        this.label = StreamUtil.readString(stream);
        // The length prefix sizes the array; a negative length throws NegativeArraySizeException.
        this.values = new int[StreamUtil.readInt(stream)];

        for(int i = 0; i < this.values.length; ++i) {
            this.values[i] = StreamUtil.readInt(stream);
        }

    }

    public final void write(OutputStream stream) throws IOException {
        StreamUtil.writeInt(stream, this.index);
        StreamUtil.writeInt(stream, this.state);
        StreamUtil.writeInt(stream, this.value);
        StreamUtil.writeInt(stream, this.slot);
        StreamUtil.writeInt(stream, this.group);
        StreamUtil.writeString(stream, this.label == null ? "" : this.label);
        if (this.values == null) {
            StreamUtil.writeInt(stream, 0);
        } else {
            StreamUtil.writeInt(stream, this.values.length);

            for(int i = 0; i < this.values.length; ++i) {
                StreamUtil.writeInt(stream, this.values[i]);
            }
        }

    }
}
