/*
 * Blocks saving a new distributed transaction scene whose code already exists in
 * t_cbs_dtx_tx_scenes, by showing an error and cancelling the operation.
 */
package kd.bos.cbs.plugin.kdtx.form;

import java.sql.ResultSet;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * <strong>分布式事务场景数据新增时校验</strong>
 * <br/>保存新增数据时对{@code code}字段进行重复校验</br>
 *
 */
public class DtxSceneAddCheckPlugin extends AbstractBillPlugIn {
    public static final String SAVE = "save";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate form = (FormOperate)args.getSource();
        String operateKey = form.getOperateKey();
        IDataModel dataModel = this.getModel();
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String code = (String)dataModel.getValue("code");
        // The conditions short-circuit, so the database is queried only for the save operation on
        // a form opened as a new record; edits of existing scenes are not checked.
        if (SAVE.equals(operateKey) && operationStatus.equals(OperationStatus.ADDNEW) && this.existCode(code)) {
            this.getView().showErrorNotification(ResManager.loadKDString("场景编码已存在，请勿重复添加。", "DTXTxCompensateListPlugin_3", "bos-cbs-plugin"));
            args.setCancel(true);
        }

    }

    private boolean existCode(String code) {
        String sql = "select fid from t_cbs_dtx_tx_scenes where fcode = ?";
        // ResultSet::next is true when at least one row on the base route has this code.
        return DB.query(DBRoute.base, sql, new Object[]{code}, ResultSet::next);
    }
}
