// Stand-in for the platform: constants of the permission service.
package kd.bos.permission.constant;

public interface PermApiConst {
    /** The entry id of the administrator role in the three-administrator strategy. */
    Long THREE_STRATEGY_1_ADMIN_ENTRYID = 1L;
}
