// Stand-in for the platform: languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
