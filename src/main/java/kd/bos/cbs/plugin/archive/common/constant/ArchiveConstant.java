package kd.bos.cbs.plugin.archive.common.constant;

/**
 * Shared constants of the archive plug-ins; the plug-ins implement it and use none of its members yet.
 */
public interface ArchiveConstant {
}
