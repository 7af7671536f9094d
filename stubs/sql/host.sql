create table if not exists t_log_app (fid bigint not null primary key, fbizobjid varchar(100), fopname varchar(200), fopdescription varchar(4000), forgid bigint, foptime timestamp);
