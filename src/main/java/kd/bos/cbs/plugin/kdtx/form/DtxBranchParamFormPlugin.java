/*
 * Shows the branch transactions of one distributed transaction and the parameters of a selected
 * branch. When the form is created, the xid passed as a custom show parameter selects rows from
 * t_cbs_dtx_branch, and these fill the branchentity grid. A row click then loads that branch's
 * stored parameter bytes and deserializes them. The result is either pretty-printed as JSON in the
 * code editor or, above a size limit, sent to the user as a JSON file. Download URLs are kept in a
 * shared distributed cache keyed by branch id, so repeated clicks on the same branch reuse the
 * same file.
 */
package kd.bos.cbs.plugin.kdtx.form;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * <strong>获取到 xid 后查询分支事务的参数信息</strong>
 *
 */
public class DtxBranchParamFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final Log logger = LogFactory.getLog(DtxBranchParamFormPlugin.class);
    /**
     * 分录实体的标识
     */
    private static final String ENTITY_NUMBER = "branchentity";
    private static final String ENTITY_FIELD_ID = "branchid";
    private static final String ENTITY_FIELD_SEQ = "branchseq";
    private static final String ENTITY_FIELD_STATUS = "branchstatus";
    private static final String ENTITY_FIELD_STARTTIME = "starttime";

    /**
     * 参数展示控件的标识
     */
    private static final String PARAMS_TAP_NUMBER = "codeeditap";
    /**
     * Page cache key under which the number of loaded branch rows is stored as a string.
     */
    private static final String ENTRY_COUNT = "entry_count";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Default display limit of 1,048,576 bytes, used when the system property is absent or not
     * numeric.
     */
    private static final int DEFAULT_MAX_SIZE = 1024 * 1024;
    /**
     * System property that overrides the display limit, in bytes.
     */
    private static final String LIMIT_SIZE_KEY = "kdtx.branchRegister.download.paramsize";
    /**
     * 7200, passed as the expiry of both the temp file URL and the cache entry that stores that
     * URL.
     */
    private static final int EXPIRE_TIME = 60 * 60 * 2;
    /**
     * Static, so every form instance shares it; its entries map a branch id to a download URL.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    @Override
    public void registerListener(EventObject e) {
        // Registering here lets entryRowClick fire for clicks on the branch grid.
        EntryGrid entity = this.getControl(ENTITY_NUMBER);
        entity.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // getXid by showParameter
        IFormView view = this.getView();
        // The opener must supply xid as a custom parameter; it is bound as the only query
        // argument.
        String xid = (String) view.getFormShowParameter().getCustomParam("xid");
        List<DtxBranchInfo> dtxBranchInfos = this.getBranchInfoByXid(xid);
        // put data into branchentity
        this.generateEntityList(dtxBranchInfos);
    }

    private List<DtxBranchInfo> getBranchInfoByXid(String xid) {
        // The aliases let the callback read columns by short names; the query runs on the sys
        // route.
        String sql = "select fbranch_id as branchId, fseq as seq, fstatus as status, fcreate_time as startTime from t_cbs_dtx_branch where fxid = ?";
        List<DtxBranchInfo> dtxBranchInfos = new ArrayList<>();
        // The callback fills the outer list and returns null, so the value returned by DB.query is
        // ignored; no matching rows yield an empty list.
        DB.query(DBRoute.of("sys"), sql, new Object[]{xid}, rs -> {
            while (rs.next()) {
                DtxBranchInfo dtxBranchInfo = new DtxBranchInfo();
                dtxBranchInfo.setBranchId(rs.getString("branchId"));
                dtxBranchInfo.setSeq(rs.getInt("seq"));
                dtxBranchInfo.setStatus(rs.getInt("status"));
                dtxBranchInfo.setStartTime(rs.getTimestamp("startTime"));
                dtxBranchInfos.add(dtxBranchInfo);
            }
            return null;
        });
        return dtxBranchInfos;
    }

    private void generateEntityList(List<DtxBranchInfo> dtxBranchInfos) {
        IDataModel model = this.getModel();
        // 清空分支事务数据
        model.deleteEntryData(ENTITY_NUMBER);
        // 注入新的分支事务数据
        for (DtxBranchInfo dtxBranchInfo : dtxBranchInfos) {
            // createNewEntryRow returns the new row's index, which each of the following setValue
            // calls targets.
            int rowIndex = model.createNewEntryRow(ENTITY_NUMBER);
            model.setValue(ENTITY_FIELD_ID, dtxBranchInfo.getBranchId(), rowIndex);
            model.setValue(ENTITY_FIELD_SEQ, dtxBranchInfo.getSeq(), rowIndex);
            model.setValue(ENTITY_FIELD_STATUS, dtxBranchInfo.getStatus(), rowIndex);
            model.setValue(ENTITY_FIELD_STARTTIME, dtxBranchInfo.getStartTime(), rowIndex);
        }
        // Stored after the loop; with no branches the count is "0".
        this.getPageCache().put(ENTRY_COUNT, String.valueOf(dtxBranchInfos.size()));
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        IDataModel model = entryGrid.getModel();
        String branchId = (String) model.getValue("branchid");
        // An unknown branch id yields an empty byte array rather than null.
        byte[] paramsBytes = this.getParamsBytes(branchId);
        // 二进制字节数据转对象
        Object params = JsonUtils.deSerialization(paramsBytes);

        // Example: with the property unset the limit is 1048576; a value of "abc" also falls back
        // to 1048576; a value of "2048" sets the limit to 2048 bytes.
        String maxSizeString = System.getProperty(LIMIT_SIZE_KEY, Integer.toString(DEFAULT_MAX_SIZE));
        int maxSize = StringUtils.isNumericString(maxSizeString) ?
                Integer.parseInt(maxSizeString) : DEFAULT_MAX_SIZE;
        // 文件大小小于 max_size 字节才可以直接展示，否则提供对应下载地址
        if (paramsBytes.length < maxSize) {
            String jsonParams = null;
            // If serialization fails, the error is logged and jsonParams stays null, which is the
            // value the editor then receives.
            try {
                jsonParams = OBJECT_MAPPER.writerWithDefaultPrettyPrinter()
                        .writeValueAsString(params);
            } catch (JsonProcessingException jsonProcessingException) {
                logger.error("Serialize params object to json failed.", jsonProcessingException);
            }
            CodeEdit codeEdit = this.getControl(PARAMS_TAP_NUMBER);
            codeEdit.setText(jsonParams);
        } else {
            CodeEdit codeEdit = this.getControl(PARAMS_TAP_NUMBER);
            // The editor shows a notice while the parameters are delivered as a file.
            codeEdit.setText("Parameter is too large.Please view in local json file of paramter.");
            // 下载
            if (!download(params, branchId)) {
                getView().showErrorNotification(ResManager.loadKDString("参数文件下载失败。",
                        "DtxBranchParamFormPlugin_0", "bos-cbs-plugin"));
            }
        }
    }

    private byte[] getParamsBytes(String branchId) {
        String sql = "select fparas_bytes as paramsBytes from t_cbs_dtx_branch where fbranch_id = ?";
        // Returns the bytes of the first matching row, or an empty array when no row matches.
        return DB.query(DBRoute.of("sys"), sql, new Object[]{branchId}, rs -> {
            if (rs.next()) {
                return rs.getBytes("paramsBytes");
            }
            return new byte[0];
        });
    }

    /**
     * 参数很大的时候把参数以文件形式下载
     *
     * @param params 参数
     * @return 是否下载成功
     */
    private boolean download(Object params, String branchId) {
        // 获取缓存
        String cacheUrl = (String) CACHE.get(branchId);
        // A cached URL for this branch skips writing and uploading; it is downloaded directly and
        // the method returns true.
        if (StringUtils.isEmpty(cacheUrl)) {
            // 获取临时文件缓存
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // 临时文件名
            String tempFileName = branchId + ".json";
            // 创建临时文件
            File file = new File(tempFileName);
            // 临时文件写入参数文件
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                // The file name is the branch id plus .json, a relative path that resolves against
                // the process working directory; the object is written without pretty printing.
                OBJECT_MAPPER.writeValue(fileOutputStream, params);
            } catch (Exception e) {
                logger.error("Serialize params object to json failed.", e);
                // Any partly written file is removed before failure is reported.
                file.delete();
                return false;
            }
            // 读取文件流
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                // Uploads the local file into the temp file cache, which returns a URL valid for
                // EXPIRE_TIME.
                String url = tempFileCache.saveAsUrl(tempFileName, fileInputStream, EXPIRE_TIME);
                // 放入缓存，下次直接下载
                CACHE.put(branchId, url, EXPIRE_TIME);
                getView().download(url);
            } catch (Exception e) {
                logger.error("Download json file is failed.", e);
                file.delete();
                return false;
            }
            // 删除临时文件
            return file.delete();
        } else {
            getView().download(cacheUrl);
            return true;
        }
    }
}
