-- Schema of the photo library (MariaDB/MySQL); loaded at every start: tables only when missing, seed rows only when missing.
create table if not exists sec_acl (
	resource_id varchar(255) not null,
	user_id bigint not null,
	role_id bigint not null,
	application varchar(255) not null,
	primary key (resource_id, user_id, role_id, application)
);

create table if not exists sec_function (
	function_id bigint not null,
	name varchar(255),
	display_order int not null default 0,
	application varchar(255),
	rank int not null default 0,
	primary key (function_id)
);

create table if not exists phl_extra_tag (
	extra_id bigint not null,
	value varchar(255),
	parent_id bigint not null default 0,
	create_at datetime,
	update_at datetime,
	create_by bigint not null default 0,
	update_by bigint not null default 0,
	title varchar(255),
	status int not null default 0,
	primary key (extra_id)
);

create table if not exists phl_extra_function (
	extra_function_id bigint not null,
	tag_value varchar(255),
	title varchar(255),
	primary key (extra_function_id)
);

create table if not exists phl_group (
	group_id bigint not null,
	name varchar(255),
	cover varchar(255),
	source varchar(255),
	status int not null default 0,
	propstr varchar(255),
	propstr2 varchar(255),
	need_comment int not null default 0,
	category_id bigint not null default 0,
	original_category_id bigint not null default 0,
	series_id bigint not null default 0,
	series_seq int not null default 0,
	type_id bigint not null default 0,
	create_by bigint not null default 0,
	update_by bigint not null default 0,
	create_at datetime,
	update_at datetime,
	home_page varchar(255),
	template_id bigint not null default 0,
	vote_num int not null default 0,
	kinds int not null default 0,
	primary key (group_id)
);

create table if not exists phl_user_photo_cate (
	cate_id bigint not null,
	user_id bigint not null,
	primary key (cate_id, user_id)
);

create table if not exists phl_user (
	user_id bigint not null,
	account varchar(255),
	primary key (user_id)
);

create table if not exists phl_template_phl_pic_size (
	template_id bigint not null,
	pic_size_id bigint not null,
	seq int not null default 0,
	primary key (template_id, pic_size_id)
);

create table if not exists phl_html_template (
	html_template_id bigint not null,
	name varchar(255),
	group_template varchar(255),
	photo_template varchar(255),
	primary key (html_template_id)
);

create table if not exists phl_template (
	template_id bigint not null,
	name varchar(255),
	need_thumb int not null default 0,
	need_source int not null default 0,
	need_wap int not null default 0,
	need_normal_water int not null default 0,
	thumb_width bigint not null default 0,
	thumb_height int not null default 0,
	normal_width bigint not null default 0,
	normal_height int not null default 0,
	wap_width bigint not null default 0,
	wap_height int not null default 0,
	source_width bigint not null default 0,
	source_height int not null default 0,
	crop_type varchar(255),
	watermark_position varchar(255),
	commands varchar(255),
	primary key (template_id)
);

create table if not exists phl_extra_file (
	extra_file_id bigint not null,
	photo_id bigint not null default 0,
	pic_file_id bigint not null default 0,
	pic_size_id bigint not null default 0,
	primary key (extra_file_id)
);

create table if not exists phl_focus (
	focus_id bigint not null,
	category_id bigint not null default 0,
	group_id bigint not null default 0,
	url varchar(255),
	seq int not null default 0,
	adflag int not null default 0,
	adseq int not null default 0,
	primary key (focus_id)
);

create table if not exists phl_counter (
	counter_id bigint not null,
	group_id bigint not null default 0,
	pv bigint not null default 0,
	ip bigint not null default 0,
	uv int not null default 0,
	update_at datetime,
	primary key (counter_id)
);

create table if not exists phl_config (
	config_id bigint not null,
	version int not null default 0,
	primary key (config_id)
);

create table if not exists phl_publish_task (
	publish_task_id bigint not null,
	page_count int not null default 0,
	transaction_id bigint not null default 0,
	result int not null default 0,
	uri varchar(255),
	publish_at datetime,
	primary key (publish_task_id)
);

create table if not exists phl_week_counter (
	week_counter_id bigint not null,
	group_id bigint not null default 0,
	pv int not null default 0,
	ip int not null default 0,
	uv int not null default 0,
	update_at datetime,
	primary key (week_counter_id)
);

create table if not exists phl_type (
	type_id bigint not null,
	name varchar(255),
	primary key (type_id)
);

create table if not exists phl_log (
	log_id bigint not null,
	action varchar(255),
	detail varchar(255),
	ip varchar(255),
	user_id bigint not null default 0,
	time datetime,
	categroy_id bigint not null default 0,
	group_id bigint not null default 0,
	photo_id bigint not null default 0,
	referer varchar(255),
	primary key (log_id)
);

create table if not exists phl_user_admin_cate (
	cate_id bigint not null,
	user_id bigint not null,
	primary key (cate_id, user_id)
);

create table if not exists phl_group_daily_counter (
	group_daily_counter_id bigint not null,
	group_id bigint not null default 0,
	count_date datetime,
	vote_num int not null default 0,
	update_at datetime,
	primary key (group_daily_counter_id)
);

create table if not exists phl_photo (
	photo_id bigint not null,
	group_id bigint not null default 0,
	seq int not null default 0,
	name varchar(255),
	description text,
	url varchar(255),
	primary key (photo_id)
);

insert ignore into phl_config (config_id, version) values (1, 1);

insert ignore into sec_function (function_id, name, display_order, application, rank) values
(1, '系统配置', 1, 'housephotolib', 0), (2, '模板管理', 2, 'housephotolib', 0), (3, '权限管理', 3, 'housephotolib', 0),
(4, '发布首页', 4, 'housephotolib', 0), (5, '发布接口', 5, 'housephotolib', 0), (6, '日志查询', 6, 'housephotolib', 0),
(7, '报表查询', 7, 'housephotolib', 0), (8, '创建分类', 8, 'housephotolib', 0), (9, '编辑分类', 9, 'housephotolib', 0),
(10, '发布分类', 10, 'housephotolib', 0), (11, '暂扣分类', 11, 'housephotolib', 0), (12, '删除分类', 12, 'housephotolib', 0),
(13, '恢复分类', 13, 'housephotolib', 0), (14, '移动分类', 14, 'housephotolib', 0), (15, '焦点图管理', 15, 'housephotolib', 0),
(16, '系列管理', 16, 'housephotolib', 0), (17, '创建图集', 17, 'housephotolib', 0), (18, '编辑图集', 18, 'housephotolib', 0),
(19, '发布图集', 19, 'housephotolib', 0), (20, '暂扣图集', 20, 'housephotolib', 0), (21, '删除图集', 21, 'housephotolib', 0),
(22, '恢复图集', 22, 'housephotolib', 0), (23, '移动图集', 23, 'housephotolib', 0), (24, '上传图片', 24, 'housephotolib', 0),
(25, '图片管理', 25, 'housephotolib', 0), (26, '发布全部', 26, 'housephotolib', 0), (27, '账号管理', 27, 'housephotolib', 0),
(28, '标题管理', 28, 'housephotolib', 0);
