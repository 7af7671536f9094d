-- Stand-in for the platform: tables the host keeps (operation log, data sync, permissions, shard details, transactions).
create table if not exists t_log_app (fid bigint not null primary key, fbizobjid varchar(100), fopname varchar(200), fopdescription varchar(4000), forgid bigint, foptime timestamp);
create table if not exists t_xdb_sharddetail (fid bigint not null primary key, fentitynumber varchar(100), ftablename varchar(100), fsuffix varchar(50));
create table if not exists T_DTS_DATASYNCCONFIG (fid bigint not null primary key, fentitynumber varchar(2000), fbusinesstype varchar(2000), fdestinationtype varchar(2000), fregion varchar(2000), ftimingsequence varchar(2000), fenable char(1), fmappingrule varchar(2000));
create table if not exists t_dts_syncconfigsnapshot (fid bigint not null primary key, fentitynumber varchar(100), fsnapshot varchar(2000));
create table if not exists t_perm_adminpermitem (fid bigint not null primary key, fadminentryid bigint, fentitynum varchar(100), fpermitemid varchar(50));
create table if not exists t_cbs_dtx_tx (fxid varchar(100) not null primary key, ftx_sceneid varchar(100), fstatus int, fbegin_time timestamp);
create table if not exists t_cbs_dtx_lock (fxid varchar(100), fentity varchar(100), fbizid varchar(100));
