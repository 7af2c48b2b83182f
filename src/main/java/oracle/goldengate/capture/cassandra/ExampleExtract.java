package oracle.goldengate.capture.cassandra;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Example extract, a stand-in for the process that loads the capture: starts it with a parameter
 * file from the classpath, prints each record, checkpoints what it took and stops after an idle
 * spell. Usage: ExampleExtract &lt;name&gt;.properties [idleSeconds, default 30]
 */
public class ExampleExtract {
    public static void main(String[] args) throws Exception {
        long idleMillis = (args.length > 1 ? Long.parseLong(args[1]) : 30) * 1000;
        CassandraCDCProcessManager.main(new String[]{args[0]});
        // The capture's singleton is private; a host reaches it by reflection.
        Field field = CassandraCDCProcessManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        CassandraCDCProcessManager capture = (CassandraCDCProcessManager) field.get(null);

        Map<String, String> nodePositions = new TreeMap<>();
        long sequenceId = -1;
        long lastRecordTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - lastRecordTime < idleMillis) {
            CassandraCDCMutation record = capture.getNextMutation();
            if (record == null) {
                Thread.sleep(100);
                continue;
            }
            lastRecordTime = System.currentTimeMillis();
            if (sequenceId < 0) {
                sequenceId = CassandraCDCMutation.startUpSequenceID;
            }
            System.out.println("op=" + record.operationType + " " + record.schemaName + "." + record.tableName
                    + " time=" + record.timeJulian + " "
                    + record.columnDatas.stream().map(c -> c.name + "=" + c.genericValue).collect(Collectors.joining(" ")));
            nodePositions.put(record.node, record.node + ":" + record.position.id + ":" + record.position.entryLocation);
            capture.checkpoint(String.valueOf(++sequenceId), String.join(";", nodePositions.values()));
        }
        capture.stop();
    }
}
