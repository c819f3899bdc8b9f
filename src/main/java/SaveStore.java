import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game's save: one record in a named record store. What is written to output becomes that
 * record on close; exists opens input on the record already there.
 */
public final class SaveStore
{
    public DataInputStream input;
    public DataOutputStream output;
    private ByteArrayOutputStream bytes;
    private RecordStore store;

    public SaveStore(String name)
    {
        bytes = new ByteArrayOutputStream();
        output = new DataOutputStream(bytes);
        try
        {
            store = RecordStore.openRecordStore(name, true);
        }
        catch(Exception ex) { }
    }

    public final boolean exists() throws Exception
    {
        if(store.getNumRecords() == 0)
            return false;
        // RMS record IDs start at 1, so the first record added is record 1.
        input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        return true;
    }

    public final void close() throws Exception
    {
        // Flushed first so toByteArray holds everything written to output.
        output.flush();
        byte[] data = bytes.toByteArray();
        // The first save adds record 1; later saves overwrite it. The whole buffer is written each
        // time.
        if(store.getNumRecords() == 0)
            store.addRecord(data, 0, data.length);
        else
            store.setRecord(1, data, 0, data.length);
        // This also closes the store for the instance, so close is the last call on it.
        store.closeRecordStore();
    }
}
