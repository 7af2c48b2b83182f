/*
 * Starts the capture in this JVM against the local node and pulls its records for one table. A
 * wildcard of item? picks items and itemy, and also matches itemz, which has cdc off, while other
 * lies outside the pattern. Stray files are put beside the segments before the start, and the
 * checks cover column order and values, operation types, record time order, chunked reading of a
 * long text and the column type names.
 */
package oracle.goldengate.capture.cassandra;

import com.datastax.driver.core.Session;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Start and capture against the local node: inserts, updates and deletes of the selected
 * CDC-enabled table become records with their keyspace, table, columns and values; files beside
 * the segments are passed over, and a batch over two tables becomes a record per table.
 */
public class CaptureTest {
    /** 8001 bytes in UTF-8, with a two-byte character across the 8000th byte. */
    private static final String MEMO = "a" + String.join("", Collections.nCopies(4000, "\u00e9"));

    /**
     * Expects exactly four records for items: the full insert, the update, the delete and the
     * batch insert.
     */
    @Test
    public void capturesInsertUpdateAndDeleteOfTheSelectedTable() throws Exception {
        try (Session session = CaptureTestSupport.cql("127.0.0.1")) {
            session.execute("DROP KEYSPACE IF EXISTS capture_ks");
            session.execute("CREATE KEYSPACE capture_ks WITH replication = {'class':'SimpleStrategy','replication_factor':1}");
            // The partition key is composite, sku is the clustering column and note is static, so
            // key order and static placement both show in the record.
            session.execute("CREATE TABLE capture_ks.items (id int, region text, sku text, note text static, qty int, total bigint, "
                    + "ratio double, active boolean, ref uuid, at timestamp, day date, price decimal, tags list<text>, memo text, "
                    + "PRIMARY KEY ((id, region), sku)) WITH cdc = true");
            session.execute("CREATE TABLE capture_ks.itemy (id int, region text, sku text, w text, PRIMARY KEY ((id, region), sku)) WITH cdc = true");
            session.execute("CREATE TABLE capture_ks.itemz (id int PRIMARY KEY, v text)");
            session.execute("CREATE TABLE capture_ks.other (id int PRIMARY KEY, v text) WITH cdc = true");
            session.execute("INSERT INTO capture_ks.items (id, region, sku, note, qty, total, ratio, active, ref, at, day, price, tags) "
                    + "VALUES (7, 'eu', 'a1', 'n', 3, 9000000000, 0.5, true, 123e4567-e89b-12d3-a456-426614174000, "
                    + "'2024-05-06 07:08:09.010+0000', '2024-05-06', 1.50, ['x'])");
            session.execute("INSERT INTO capture_ks.itemz (id, v) VALUES (1, 'not cdc')");
            session.execute("INSERT INTO capture_ks.other (id, v) VALUES (1, 'not selected')");
            // An update arrives as an INSERT record carrying the key columns and only the changed
            // column.
            session.execute("UPDATE capture_ks.items SET qty = 5 WHERE id = 7 AND region = 'eu' AND sku = 'a1'");
            // A row delete carries only the key columns.
            session.execute("DELETE FROM capture_ks.items WHERE id = 7 AND region = 'eu' AND sku = 'a1'");
            // One batch writes to two selected tables; the capture turns it into a record for
            // each, and only the items record is counted here.
            session.execute("BEGIN BATCH INSERT INTO capture_ks.items (id, region, sku, memo) VALUES (7, 'eu', 'b2', ?); "
                    + "INSERT INTO capture_ks.itemy (id, region, sku, w) VALUES (7, 'eu', 'b2', 'y'); APPLY BATCH", MEMO);
        }
        CaptureTestSupport.strayFiles(CaptureTestSupport.ROOT.resolve("work/127.0.0.1/cdc_raw"));
        CaptureTestSupport.strayFiles(CaptureTestSupport.ROOT.resolve("work/127.0.0.1/cdc_raw_staged"));
        // skipComplexColumnData=false lets the list column tags through, which the check for
        // "tags={" depends on.
        String file = CaptureTestSupport.parameterFile("capture", "vamPositionType=GG_ATTR_DS_START",
                "wildcardTableEntriesString=capture_ks=item?", "skipComplexColumnData=false");
        CassandraCDCProcessManager capture = CaptureTestSupport.start(file);

        // records waits 6 s past the fourth record, so a duplicate or extra record would raise the
        // size to five and fail here.
        List<CassandraCDCMutation> records = CaptureTestSupport.records(capture, "capture_ks.items", 4);
        assertEquals(4, records.size());
        assertEquals(OperationType.INSERT.getVal(), records.get(0).operationType);
        String inserted = CaptureTestSupport.values(records.get(0));
        // Partition key columns, then the clustering column, then the static column come first,
        // ahead of the regular columns.
        assertTrue(inserted, inserted.startsWith("id=7 region=eu sku=a1 note=n "));
        for (String value : new String[]{"active=true", "at=2024-05-06", "day=2024-05-06", "price=1.50", "qty=3",
                "ratio=0.5", "ref=123e4567-e89b-12d3-a456-426614174000", "total=9000000000", "tags={"}) {
            assertTrue(inserted, inserted.contains(value));
        }
        assertEquals(OperationType.INSERT.getVal(), records.get(1).operationType);
        assertEquals("id=7 region=eu sku=a1 qty=5", CaptureTestSupport.values(records.get(1)));
        assertEquals(OperationType.DELETE.getVal(), records.get(2).operationType);
        assertEquals("id=7 region=eu sku=a1", CaptureTestSupport.values(records.get(2)));
        // timeJulian orders the insert before the later update.
        assertTrue(records.get(0).timeJulian < records.get(1).timeJulian);
        assertEquals("id=7 region=eu sku=b2 memo=" + MEMO, CaptureTestSupport.values(records.get(3)));
        // A long text is handed out in pieces that split no character.
        ColumnData memo = records.get(3).columnDatas.get(3);
        StringBuilder pieces = new StringBuilder();
        // getNextStringChunk returns null once the value is used up; the joined pieces must equal
        // MEMO, so no piece may end inside the two-byte character.
        for (String piece; (piece = memo.getNextStringChunk()) != null; ) {
            pieces.append(piece);
        }
        assertEquals(MEMO, pieces.toString());
        // The stray notes.txt is still in cdc_raw after the capture, so files beside the segments
        // are left where they are.
        assertTrue(Files.exists(CaptureTestSupport.ROOT.resolve("work/127.0.0.1/cdc_raw/notes.txt")));
        // Column types are listed by their Cassandra marshal class names.
        assertTrue(records.get(0).columnDefinitions.toString().contains("name='price', type='org.apache.cassandra.db.marshal.DecimalType'"));
    }
}
