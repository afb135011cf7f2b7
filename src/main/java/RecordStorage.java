import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * A lightweight, single-file record storage manager for MIDP.
 * <p>
 * This class provides a simplified interface to read and write structured game
 * data within a single RecordStore. It encapsulates:
 * <ul>
 *   <li>Resource-based initialization</li>
 *   <li>Named record access</li>
 *   <li>Streamed reading/writing</li>
 *   <li>Save-file detection</li>
 * </ul>
 * </p>
 */
public final class RecordStorage {
    // =========================================================================
    //  Instance Fields
    // =========================================================================

    String recordName;
    /**
     * Position in the index. The entry lives in record ID recordIndex + 2, because record 1 holds
     * the header.
     */
    int recordIndex;
    ByteArrayOutputStream buffer;
    // =========================================================================
    //  static Fields
    // =========================================================================
    private static RecordStore store = null;
    /**
     * Static state shared by all instances, i.e. one store per application, filled by readHeader
     * or importFromResource.
     */
    private static int entryCount;     // Total number of entries in the header
    private static int headerSize;      // Size of the header block stored in record 1
    private static byte[] indexData;            // Raw index section from the header
    private static byte[][] records;               // In-memory cache of loaded records

    /**
     * readHeader must run first so that indexData is set. A name not found in the index leaves
     * recordIndex at 0, the first entry.
     */
    public RecordStorage(String id) throws Exception {
        this.recordName = id;
        this.recordIndex = 0;
        buffer = null;

        // Parse index data to resolve record ID -> index
        DataInputStream index = new DataInputStream(new ByteArrayInputStream(indexData));
        for (int i = 0; i < entryCount; ++i) {
            String name = index.readUTF();
            if (name.equals(this.recordName)) {
                index.readInt();            // Skip entry int
                index.readShort();          // Skip entry size
                recordIndex = i;
                break;
            } else {
                // 6 bytes: the 4-byte int plus the 2-byte size of a non-matching entry.
                index.skip(6);               // Skip the int and short of this entry
            }
        }
        index.close();
    }

    public final void loadRecord() throws Exception {
        // Record IDs start at 1 and record 1 is the header, so entry i is record i + 2.
        records[recordIndex] = store.getRecord(recordIndex + 2);
    }

    public final void saveRecord() throws Exception {
        // Writes only if loadRecord ran and a writer was opened. Either way the loaded cache slot
        // is then dropped, so reading again needs another loadRecord.
        if (records[recordIndex] != null) {
            if (buffer != null) {
                byte[] output = buffer.toByteArray();
                // The record keeps its stored size. Longer output is cut off, and shorter output
                // leaves the old tail: a 10-byte record with 6 written bytes gets bytes 0 to 5
                // replaced and keeps bytes 6 to 9.
                int length = Math.min(output.length, records[recordIndex].length);
                int i = length;
                while (--i >= 0) {
                    records[recordIndex][i] = output[i];
                }
                store.setRecord(recordIndex + 2, records[recordIndex], 0, records[recordIndex].length);
                buffer = null;
            }
            records[recordIndex] = null;
        }
    }

    public final DataInputStream openReader() throws Exception {
        // The record must be loaded first; a null cache slot makes the stream constructor throw.
        return new DataInputStream(new ByteArrayInputStream(records[recordIndex]));
    }

    public final DataOutputStream openWriter() throws Exception {
        // Replaces any unsaved buffer. Nothing reaches the store until saveRecord.
        buffer = new ByteArrayOutputStream();
        return new DataOutputStream(buffer);
    }

    // =========================================================================
    //  static Functions
    // =========================================================================

    /**
     * Checks if the store contains a header record with the correct signature.
     *
     * @return true if a save record with the correct signature exists
     */
    public final static boolean hasSaveData() {
        boolean hasValidRecord = false;

        try {
            openStore(false); // Non-creating open
            int totalRecords = store.getNumRecords();
            // Requires the header plus at least one entry. A missing store makes openStore throw,
            // which ends as false, and a record 1 shorter than 5 bytes also ends as false.
            if (totalRecords > 1) {
                // Check for valid save signature in record 1
                byte[] sigRecord = store.getRecord(1);
                // The placeholder added at the start of an import lacks this signature, so an
                // import that stopped before writing the header does not count as save data.
                hasValidRecord = new String(sigRecord, 0, 5).equals("MFS00");
            }
        } catch (Exception e) {
            // Ignore errors during save existence check
        }

        // Runs even when opening failed, because closeStore ignores all errors.
        closeStore();
        return hasValidRecord;
    }

    /**
     * Loads game data from a custom binary resource file into the RecordStore.
     * <p>
     * The resource must contain:
     * <ol>
     *   <li>Header: signature (5 bytes), entry count, header size, index size</li>
     *   <li>Index section: name, int and size per record</li>
     *   <li>Record data blocks</li>
     * </ol>
     * </p>
     *
     * @param path Resource name, relative to the JAR root (e.g. "data.bin")
     * @throws Exception If I/O or store operations fail
     */
    public static final void importFromResource(String path, int msgNum) throws Exception {
        openStore(true); // Open or create store

        int storeEntryCount = store.getNumRecords();

        // Read header and index from resource
        DataInputStream dataInputStream = GameUtil.openResource(path);
        // The first pass reads only the counts and the index. The stream is opened again because
        // the second pass must start at byte 0 to copy the whole header block.
        dataInputStream.skip(5);               // Skip signature
        entryCount = dataInputStream.readShort();
        headerSize = dataInputStream.readShort();
        // Sizes are read as signed shorts, so an index, header or record of 32768 bytes or more
        // gives a negative size, and the array allocation throws.
        indexData = new byte[dataInputStream.readShort()];
        dataInputStream.readFully(indexData);
        dataInputStream.close();

        // Reopen stream and read the whole header block
        dataInputStream = GameUtil.openResource(path);
         // headerSize must cover the signature, counts and index exactly, because record data is
         // read straight after it from the same stream, in index order.
         byte[] header = new byte[headerSize];
        dataInputStream.readFully(header);

              // First run: add placeholder header record
        if (storeEntryCount == 0) {
            // Reserves record ID 1 for the header so that entries added below get IDs 2 onward.
            store.addRecord(new byte[5], 0, 5);
        }

        // Parse index and load each record
        DataInputStream indexInputStream = new DataInputStream(new ByteArrayInputStream(indexData));
        for (int i = 0; i < entryCount; ++i) {
            String name;
            name = indexInputStream.readUTF();      // Record ID
            indexInputStream.readInt();             // Skip entry int

            // Allocate and read record data
            byte[] data = new byte[indexInputStream.readShort()];
            dataInputStream.readFully(data);

            // Add or set in store (record 1 is the header, entries start at 2)
            if (1 + i < storeEntryCount) {
                store.setRecord(i + 2, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        }
        // Record 1 receives the real header only after every entry is stored.
        indexInputStream.close();

        // Store header block in record 1
        store.setRecord(1, header, 0, header.length);

        dataInputStream.close();

        closeStore();
    }

    /**
     * Opens the RecordStore and loads header/index from record 1 into memory.
     * <p>
     * Must be called before records are accessed.
     * </p>
     *
     * @throws Exception On failure to open store or read the header
     */
    public static final void readHeader() throws Exception {
        // The store stays open until close(). Every slot of the record cache starts null, so each
        // entry needs loadRecord before it is read.
        openStore(false);                                   // Open existing store only

        // Read header and index from record 1
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        header.skip(5); // Signature prefix
        entryCount = header.readShort();
        headerSize = header.readShort();
        indexData = new byte[header.readShort()];
        records = new byte[entryCount][];
        header.readFully(indexData);
        header.close();
    }

    /**
     * After this, new RecordStorage instances fail in the constructor until readHeader runs again.
     */
    public final static void close() {
        closeStore();
        indexData = null;
        records = null;
    }

    private static void openStore(boolean create) throws Exception {
        store = RecordStore.openRecordStore("store0", create);
    }

    private static void closeStore() {
        try {
            // Any failure, including having no open store, is ignored, and store is nulled only
            // after a successful close.
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        }
    }
}
