package oracle.goldengate.capture.cassandra;

/**
 * Capture position of one node: its address, the commit log id (null until a position is known)
 * and the entry offset in that commit log. The field names are the checkpoint file's keys.
 */
public class NodePosition {
    private String address;
    private Long file;
    private int offset;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Long getFile() {
        return file;
    }

    public void setFile(Long file) {
        this.file = file;
    }

    /**
     * The commit log id as a long. Callers check getFile for null first.
     */
    public long getId() {
        return file;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "NodePosition{" +
                "address='" + address + '\'' +
                ", file=" + file +
                ", offset=" + offset +
                '}';
    }
}
