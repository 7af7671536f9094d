package kd.bos.cbs.plugin.sharding.common.constant;

/**
 * Shared constants of the sharding plug-ins; the plug-ins implement it and use none of its members yet.
 */
public interface Const {
}
