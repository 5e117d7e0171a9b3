--#2026.12.1#
-- The query script in plain text. Each line: name:engine:flags:select ..., the select's first
-- column the supported versions (prefixes of the engine's version). The library bundles it
-- encrypted as src/main/resources/queries.mgq (see the README).
util_version:PostgreSQL::select split_part(current_setting('server_version'), ' ', 1)
database:PostgreSQL::select '10;11;12;13;14;15;16;17', datname, pg_encoding_to_char(encoding), datcollate, datconnlimit from pg_database where datname = current_database()
server_storage:PostgreSQL::select '10;11;12;13;14;15;16;17', datname, pg_database_size(datname) from pg_database where datistemplate = false
server_settings:PostgreSQL::select '10;11;12;13;14;15;16;17', name, setting, unit from pg_settings where name in ('max_connections', 'shared_buffers', 'work_mem', 'effective_cache_size', 'max_wal_size')
server_config_files:PostgreSQL::select '10;11;12;13;14;15;16;17', sourcefile, sourceline, name, setting, applied from pg_file_settings
addon_workload_stats:PostgreSQL::select '10;11;12;13;14;15;16;17', datname, xact_commit, xact_rollback, blks_read, blks_hit, tup_returned, tup_inserted, tup_updated, tup_deleted from pg_stat_database where datname = current_database()
util_version:MySQL::select version()
database:MySQL::select '5;8;10;11', schema_name, default_character_set_name, default_collation_name from information_schema.schemata where schema_name = database()
server_storage:MySQL::select '5;8;10;11', table_schema, count(*), sum(data_length + index_length) from information_schema.tables group by table_schema
server_variables:MySQL::select '5;10;11', variable_name, variable_value from information_schema.global_variables where variable_name in ('MAX_CONNECTIONS', 'INNODB_BUFFER_POOL_SIZE', 'CHARACTER_SET_SERVER', 'VERSION_COMMENT')
addon_workload_status:MySQL::select '5;10;11', variable_name, variable_value from information_schema.global_status where variable_name in ('UPTIME', 'QUESTIONS', 'COM_SELECT', 'COM_INSERT', 'COM_UPDATE', 'COM_DELETE')
util_version:Oracle::select version from v$instance
instance_name:Oracle:CDB:select '11;12;18;19;21;23', instance_name, instance_number, status from v$instance
server_hostName:Oracle:CDB:select '11;12;18;19;21;23', 'Hostname', host_name from v$instance
server_cpucount:Oracle:CDB:select '11;12;18;19;21;23', name, value from v$parameter where name = 'cpu_count'
database:Oracle::select '11;12;18;19;21;23', name, log_mode, open_mode from v$database
server_storage:Oracle::select '11;12;18;19;21;23', tablespace_name, count(*), sum(bytes) from dba_data_files group by tablespace_name
addon_workload_sysstat:Oracle::select '11;12;18;19;21;23', name, value from v$sysstat where name in ('logons current', 'user commits', 'user rollbacks', 'execute count')
util_version:SQL Server::select cast(serverproperty('ProductVersion') as varchar(32))
instance_name:SQL Server::select '11;12;13;14;15;16', cast(serverproperty('ServerName') as varchar(128)), cast(serverproperty('Edition') as varchar(128))
server_hostName:SQL Server::select '11;12;13;14;15;16', 'Hostname', cast(serverproperty('MachineName') as varchar(128))
server_cpucount:SQL Server::select '11;12;13;14;15;16', cpu_count, physical_memory_kb from sys.dm_os_sys_info
database:SQL Server::select '11;12;13;14;15;16', name, compatibility_level, collation_name, state_desc from sys.databases
server_storage:SQL Server::select '11;12;13;14;15;16', db_name(database_id), type_desc, sum(size) from sys.master_files group by database_id, type_desc
addon_workload_sessions:SQL Server::select '11;12;13;14;15;16', status, count(*) from sys.dm_exec_sessions group by status
util_version:IBM DB2::select prod_release from sysibmadm.env_prod_info
instance_name:IBM DB2::select '10;11', inst_name, release_num, num_dbpartitions from sysibmadm.env_inst_info
server_storage:IBM DB2::select '10;11', tbsp_name, tbsp_type, tbsp_total_size_kb from sysibmadm.tbsp_utilization
