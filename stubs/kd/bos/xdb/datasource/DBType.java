// Stand-in for the platform: database types.
package kd.bos.xdb.datasource;

public enum DBType {
    mysql, postgresql, oracle, dm, gs, gs100, h2
}
