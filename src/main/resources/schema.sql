create table if not exists file_info (
	id varchar(64) primary key,
	file_name varchar(255),
	ext varchar(32),
	file_size bigint,
	md5 varchar(32),
	file_path varchar(255),
	is_fail smallint
);
