// Stand-in for the platform: the kinds of sync destination, by code, with their names.
package kd.bos.dts.enmu;

public enum DtsDestTypeEnum {
    FULLTEXT("fulltext", "Full-text search"),
    BUSINESSDB("businessdb", "Business database");

    private final String code;
    private final String value;

    DtsDestTypeEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    /** The kind of a code, or null for an unknown code. */
    public static DtsDestTypeEnum from(String code) {
        for (DtsDestTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
