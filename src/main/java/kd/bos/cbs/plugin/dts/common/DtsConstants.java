/*
 * Collects the string keys shared by the data-sync monitoring plugin: identifiers for tabs,
 * toolbars and buttons, field keys of the entry grids for address status, status list, message
 * queue, exception, check, repair and log views, two form ids, and two SQL statements over
 * T_DTS_DATASYNCCONFIG. Members of an interface are implicitly public static final, so callers
 * read them as compile-time constants. Each value must equal the key defined on the form, or the
 * column in the table, or lookups by that key will find nothing.
 */
package kd.bos.cbs.plugin.dts.common;

public interface DtsConstants {
    String TAB_ADDR_STATUS = "tab_addr_status";
    String TAB_STATUS_LIST = "tab_status_list";
    String TAB_MQ_LIST = "tab_mq_list";
    String TAB_EXCEPTION = "tab_exception";
    String TAB_CHECK_REPAIR = "tab_check_repair";
    String TAB_LOG = "tab_log";

    String TOOL_ADDR_STATUS = "toolbarap_addr_status";
    String TOOL_MQ_INFO = "toolbarap_MQ_INFO";
    String TOOL_STATUS_LIST = "toolbarap_status_list";
    String TOOL_EXC_LIST = "toolbarap_exc_info";
    String TOOL_CHECK = "toolbarap_check";
    String TOOL_REPAIR = "toolbarap_repair";
    String TOOL_LOG_INFO = "toolbarap_log_info";

    /**
     * Values are matched literally against control keys, so each string must stay exactly as
     * written.
     */
    String BUTTON_REFRESH_STATUS_LIST = "reflush_status_list";
    String BUTTON_REFRESH_MQ_INFO = "reflush_mq_info";
    String BUTTON_REFRESH_ADDR_STATUS= "reflush_addr_status";
    String BUTTON_REFRESH_EXC_INFO = "reflush_exc_info";
    String BUTTON_SEARCH_EXC_INFO = "search_exc_info";
    String BUTTON_CHECK_CONFIG = "check_config";
    String BUTTON_REPAIR_CONFIG = "repair_config";
    String BUTTON_FLUSH_CONFIG ="flush_config";

    String BUTTON_SEARCH_LOG_INFO = "search_log_info";
    String BUTTON_REFLUSH_LOG_INFO = "reflush_log_info";

    /**
     * Field keys of the address-status rows; KEY_ADDR_REGIONSTATUS and KEY_REGIONSTATUS below both
     * resolve to the same string, regionstatus.
     */
    String KEY_ADDR_ENTITY_NUMBER = "entitynumber";
    String KEY_ADDR_DESTINATIONTYPE = "destinationtype";
    String KEY_ADDR_DESTINATIONTYPE_NAME = "destinationtype_name";
    String KEY_ADDR_ENTITYNAME = "entityname";
    String KEY_ADDR_BUSINESSTYPE = "businesstype";
    String KEY_ADDR_BUSINESSTYPE_NAME = "businesstype_name";
    String KEY_ADDR_REGIONS = "regions";
    String KEY_ADDR_ENABLE = "enable";
    String KEY_ADDR_REGIONSTATUS = "regionstatus";
    String KEY_ADDR_REGIONSTATUSDESC = "regionstatusdesc";
    String KEY_ADDR_MAPPINGRULE = "mappingrule";

    /**
     * Field keys of the status list, including the dts_tps_* throughput columns, the count, the
     * delay and the entity and region info fields.
     */
    String KEY_ENTITY_NUMBER = "entity_number";
    String KEY_ENTITY_NAME = "entity_name";
    String KEY_DESTINATION_TYPE = "destination_type";
    String KEY_DESTINATION_TYPE_NAME = "destination_type_name";
    String KEY_BUSINESS_TYPE = "business_type";
    String KEY_BUSINESS_TYPE_NAME = "business_type_name";
    String KEY_REGION = "region";
    String KEY_REGIONSTATUS = "regionstatus";
    String KEY_REGIONSTATUS_DESC = "regionstatus_desc";
    String KEY_DTS_TIMESTAP = "dts_timestap";
    String KEY_DTS_EXCEPTION = "dts_exception";
    String KEY_DTS_STATUS = "dts_status";
    String KEY_TPS = "dts_tps";
    String KEY_TPS_INSERT = "dts_tps_insert";
    String KEY_TPS_UPDATE = "dts_tps_update";
    String KEY_TPS_DELETE = "dts_tps_delete";
    String KEY_TPS_COUNT = "dts_count";
    String KEY_TPS_DELAY = "dts_tps_delay";
    String KEY_DTS_STATUS_DESCRIPTION = "dts_status_description";
    String KEY_ENTITY_INFO = "entity_info";
    String KEY_REGION_INFO = "region_info";

    /**
     * Entry entity keys, one each for address status, status list, MQ list, exception, check,
     * repair and log rows.
     */
    String KEY_ENTRYENTITY_ADDR_STATUS = "entryentity_addr_status";
    String KEY_ENTRYENTITY_STATUS_LIST = "entryentity_status_list";
    String KEY_ENTRYENTITY_MQ_LIST = "entryentity_mq_list";
    String KEY_ENTRYENTITY_EXC_LIST = "entryentity_exc_list";
    String KEY_ENTRYENTITY_CHECK_LIST = "entryentity_check_list";
    String KEY_ENTRYENTITY_REPAIR_LIST = "entryentity_repair_list";
    String KEY_ENTRYENTITY_LOG_LIST = "entryentity_log_list";

    String FORMID_DTS_STATUS_DETAIL = "dts_status_detail";
    String FORMID_DTS_TPS_DETAIL = "dts_tps_detail";

    /**
     * Columns of the message queue list: queue name, virtual host, consumer, and message counts
     * split into total, ready and unacknowledged.
     */
    String KEY_QUEUE_NAME = "queuename";
    String KEY_VHOST = "vhost";
    String KEY_CONSUMER = "consumer";
    String KEY_MESSAGE_TOTAL = "total";
    String KEY_MESSAGE_READY = "ready";
    String KEY_MESSAGE_UNACKNOWLEDGED = "unacknowledged";

    /**
     * Reads every sync configuration row, without any filter, returning six columns that include
     * the enable flag and the mapping rule.
     */
    String sql = "SELECT fentitynumber,fbusinesstype,fdestinationtype,fregion,fenable,fmappingrule FROM T_DTS_DATASYNCCONFIG";
    /**
     * A narrower query that returns only rows where fenable equals '1' and the destination type is
     * fulltext, and only the four columns that identify a configuration.
     */
    String sql_needCheck = "SELECT fentitynumber,fbusinesstype,fdestinationtype,fregion FROM T_DTS_DATASYNCCONFIG WHERE fenable='1' and fdestinationtype in ('fulltext') ";
    String KEY_ENTITY_TPS_DETAIL = "entity_tps_detail";
    String KEY_ENTITY_SYNC_DETAIL = "entity_sync_detail";
    String KEY_TPS_NAME = "tps_name";
    String KEY_TPS_SYNCED = "tps_synced_total";
    String KEY_TPS_SENDED = "tps_sended_total";

    String KEY_INSERT_COUNT = "insert_count";
    String KEY_UPDATE_COUNT = "update_count";
    String KEY_DELETE_COUNT = "delete_count";

    /**
     * Exception list field keys; KEY_EXC_EXCEPTION has the value dts_exception, the same string as
     * KEY_DTS_EXCEPTION.
     */
    String KEY_EXC_ENTITY_NUMBER = "exc_entity_number";
    String KEY_EXC_ENTITY_NAME = "exc_entity_name";
    String KEY_EXC_DESTINATION_TYPE = "exc_destination_type";
    String KEY_EXC_REGION = "exc_region";
    String KEY_EXC_TIMESTAP = "exc_dts_timestap";
    String KEY_EXC_BUSINESSTYPE = "exc_businesstype";
    String KEY_EXC_EXCEPTION = "dts_exception";

    /**
     * Combo field keys for the exception and log tabs, followed by the key of the date range
     * field.
     */
    String KEY_EXC_COMBO = "combofield_exc";
    String KEY_EXC_TYPE_COMBO = "combofield_exc_type";

    String KEY_LOG_COMBO = "combofield_log";
    String KEY_LOG_TYPE_COMBO = "combofield_log_type";
    String KEY_DATE_RANGE = "exc_data_range";
    /**
     * The check and repair keys form two parallel sets: entity, business type and destination,
     * each as a name and a code, plus region and result.
     */
    String CHECK_ENTITY_NAME = "check_entity_name";
    String CHECK_ENTITY_NUMBER = "check_entity_number";
    String CHECK_BUSINESS_NAME = "check_business_name";
    String CHECK_BUSINESS_TYPE = "check_business_type";
    String CHECK_DESTINATION_NAME="check_destination_name";
    String CHECK_DESTINATION_TYPE = "check_destination_type";
    String CHECK_REGION = "check_region";
    String CHECK_RESULT = "check_result";
    String REPAIR_ENTITY_NAME = "repair_entity_name";
    String REPAIR_ENTITY_NUMBER = "repair_entity_number";
    String REPAIR_BUSINESS_NAME = "repair_business_name";
    String REPAIR_BUSINESS_TYPE = "repair_business_type";
    String REPAIR_DESTINATION_NAME= "repair_destination_name";
    String REPAIR_DESTINATION_TYPE = "repair_destination_type";
    String REPAIR_REGION = "repair_region";
    String REPAIR_RESULT = "repair_result";
    /**
     * Log grid field keys covering time, business type, entity, operation type, log type, status,
     * count, exception and destination type.
     */
    String LOG_DTS_TIMESTAP = "log_dts_timestap";
    String LOG_BUSINESSTYPE = "log_budinesstype";
    String LOG_ENTITY_NUMBER = "log_entity_number";
    String LOG_DTS_OPTYPE = "log_dts_optype";
    String LOG_DTS_LOGTYPE = "log_dts_logtype";
    String LOG_DTS_STATUS = "log_dts_status";
    String LOG_DTS_COUNT = "log_dts_count";
    String LOG_DTS_EXCEPTION = "log_dts_exception";
    String LOG_DESTINATION_TYPE = "log_destinationtype";
}
