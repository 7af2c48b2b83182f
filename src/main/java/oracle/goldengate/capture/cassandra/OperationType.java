/*
 * Operation kinds with the fixed codes 1 to 6. UPSERT instead reports UPDATE's code 2 or INSERT's
 * code 1, depending on the configuration's isSendUpdate flag, which is read on every call.
 */
package oracle.goldengate.capture.cassandra;

enum OperationType {
    INSERT(1),
    UPDATE(2),
    DELETE(3),
    TRUNCATE(4),
    PK_UPDATE(5),
    UPSERT(6) {
        @Override
        public int getVal() {
            if (CassandraCDCConfigurationManager.getInstance().isSendUpdate()) {
                return UPDATE.getVal();
            } else {
                return INSERT.getVal();
            }
        }
    };

    private int val;

    OperationType(int val) {
        this.val = val;
    }

    public int getVal() {
        return this.val;
    }
}
