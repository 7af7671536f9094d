// Stand-in for the platform: what an archive config does with the rows it moves.
package kd.bos.archive.enums;

public enum ArchiveConfigMovingTypeEnum {
    ARCHIVE("archive");

    private final String key;

    ArchiveConfigMovingTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
