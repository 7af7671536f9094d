// Stand-in for the platform: KSQL is turned into the dialect by DB when it runs.
package kd.bos.xdb.ext;

public class KSQL {
    public static String dialect(String ksql) {
        return ksql;
    }
}
