/*
 * Plain holder for a file name, numeric id, commit log descriptor, size and entry location, with
 * no checks and a toString that prints every field.
 */
package oracle.goldengate.capture.cassandra;

import org.apache.cassandra.db.commitlog.CommitLogDescriptor;

class Position {
    String filename;
    long id;
    CommitLogDescriptor commitLogDescriptor;
    int size;
    int entryLocation;

    public Position() {
    }

    @Override
    public String toString() {
        return "Position{" +
                "filename='" + filename + '\'' +
                ", id=" + id +
                ", commitLogDescriptor=" + commitLogDescriptor +
                ", size=" + size +
                ", entryLocation=" + entryLocation +
                '}';
    }
}
