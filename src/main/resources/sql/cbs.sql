create table if not exists t_cbs_dtx_tx_scenes (fid bigint not null primary key, fcode varchar(2000), fname varchar(2000));
create table if not exists t_cbs_dtx_branch (fbranch_id varchar(100) not null primary key, fxid varchar(100), fseq int, fstatus int, fcreate_time timestamp, fparas_bytes blob);
