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
	category_id bigint not null default 0,
	create_at datetime,
	update_at datetime,
	create_by bigint not null default 0,
	update_by bigint not null default 0,
	title varchar(255),
	status int not null default 0,
	primary key (extra_id)
);

-- one table for the three sites' shapes: pconline and pcbaby (key phl_extra_function_id, found by group_id
-- with select *, so that key is the first column) and pchouse (key extra_function_id, tag_value, title)
create table if not exists phl_extra_function (
	phl_extra_function_id bigint not null auto_increment,
	extra_function_id bigint not null default 0,
	tag_value varchar(255),
	title varchar(255),
	group_id bigint not null default 0,
	banner varchar(255),
	user_id bigint not null default 0,
	user_name varchar(255),
	primary key (phl_extra_function_id)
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
	primary key (counter_id),
	unique key (group_id)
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
	primary key (week_counter_id),
	unique key (group_id)
);

create table if not exists phl_type (
	type_id bigint not null,
	name varchar(255),
	primary key (type_id)
);

create table if not exists phl_log (
	log_id bigint not null,
	action varchar(255),
	detail text,
	ip varchar(255),
	user_id bigint not null default 0,
	time datetime,
	categroy_id bigint not null default 0,
	group_id bigint not null default 0,
	photo_id bigint not null default 0,
	referer varchar(1000),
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

-- no update_at here: Intf4BaiduService selects an unqualified update_at from phl_group joined with phl_photo
create table if not exists phl_photo (
	photo_id bigint not null,
	group_id bigint not null default 0,
	original_group_id bigint not null default 0,
	name varchar(255),
	description text,
	link varchar(1000),
	url varchar(1000),
	seq int not null default 0,
	width bigint not null default 0,
	height int not null default 0,
	file_size int not null default 0,
	primary key (photo_id),
	key (group_id)
);

-- a tree rooted at category 1 (parent_id 0); in the trash: parent_id 0 and original_parent_id the old parent
create table if not exists phl_category (
	category_id bigint not null,
	parent_id bigint not null default 0,
	original_parent_id bigint not null default 0,
	name varchar(255),
	code varchar(255),
	title varchar(255),
	keyword varchar(1000),
	description text,
	status int not null default 0,
	seq int not null default 0,
	counter int not null default 0,
	default_template_id bigint not null default 0,
	html_template_id bigint not null default 0,
	create_by bigint not null default 0,
	update_by bigint not null default 0,
	create_at datetime,
	update_at datetime,
	primary key (category_id),
	key (parent_id)
);

create table if not exists phl_tag (
	tag_id bigint not null,
	value varchar(255),
	primary key (tag_id),
	key (value)
);

create table if not exists phl_group_phl_tag (
	group_id bigint not null,
	tag_id bigint not null,
	seq int not null default 0,
	primary key (group_id, tag_id)
);

create table if not exists phl_photo_phl_tag (
	photo_id bigint not null,
	tag_id bigint not null,
	seq int not null default 0,
	primary key (photo_id, tag_id)
);

create table if not exists phl_pic_size (
	pic_size_id bigint not null,
	name varchar(255),
	width int not null default 0,
	height int not null default 0,
	create_by bigint not null default 0,
	update_by bigint not null default 0,
	create_at datetime,
	update_at datetime,
	primary key (pic_size_id)
);

-- type: 1 source, 2 normal, 3 thumb, 4 wap, 5 extra size
create table if not exists phl_pic_file (
	pic_file_id bigint not null,
	photo_id bigint not null default 0,
	type int not null default 0,
	url varchar(1000),
	width int not null default 0,
	height int not null default 0,
	seq int not null default 0,
	file_size int not null default 0,
	primary key (pic_file_id),
	key (photo_id)
);

create table if not exists phl_config_item (
	config_item_id bigint not null,
	config_id bigint not null default 0,
	ky varchar(255),
	value text,
	description varchar(255),
	primary key (config_item_id)
);

create table if not exists phl_group_desc (
	group_desc_id bigint not null,
	group_id bigint not null default 0,
	description text,
	primary key (group_desc_id),
	key (group_id)
);

create table if not exists phl_daily_counter (
	daily_counter_id bigint not null,
	group_id bigint not null default 0,
	count_date date,
	pv int not null default 0,
	ip int not null default 0,
	uv int not null default 0,
	update_at datetime,
	primary key (daily_counter_id),
	unique key (group_id, count_date)
);

create table if not exists phl_series (
	series_id bigint not null,
	category_id bigint not null default 0,
	name varchar(255),
	primary key (series_id)
);

-- groups visited together with a group on a day (read by FrontService.getRelateGroupByVisit)
create table if not exists phl_recommend_visit (
	date date not null,
	group_id bigint not null,
	rela_group_id bigint not null,
	rela_time int not null default 0,
	avg_visit_page double not null default 0,
	primary key (date, group_id, rela_group_id)
);

create table if not exists sec_role (
	role_id bigint not null,
	name varchar(255),
	display_order int not null default 0,
	rank int not null default 0,
	description varchar(255),
	application varchar(255),
	primary key (role_id)
);

create table if not exists sec_role_function (
	role_id bigint not null,
	function_id bigint not null,
	application varchar(255) not null,
	primary key (role_id, function_id, application)
);

insert ignore into phl_config (config_id, version) values (1, 1);

insert ignore into phl_category (category_id, parent_id, name, status, seq, create_at, update_at) values (1, 0, '根分类', 1, 0, now(), now());

-- the picture template that new groups and categories choose by default
insert ignore into phl_template (template_id, name, need_thumb, need_source, thumb_width, thumb_height, normal_width, normal_height) values (1, 'housephotolib', 1, 1, 120, 90, 800, 600);

-- the items of config 1 that the code reads (item 31 is read by id in HttpClientUtils: the proxy host:port)
insert ignore into phl_config_item (config_item_id, config_id, ky, value, description) values
(1, 1, 'template_name', 'housephotolib', '模板名称'),
(2, 1, 'domain_name', 'http://127.0.0.1:8080/', '站点域名'),
(3, 1, 'needErgodic', '0', '发布时遍历子分类'),
(4, 1, 'needFlashXml', '0', '生成flash xml'),
(5, 1, 'need_photo_list', '0', '生成图片列表页'),
(6, 1, 'needWapHtml', '0', '生成wap页'),
(7, 1, 'default_source', '原创', '图集默认来源'),
(8, 1, 'group_propstr', '推荐,精华', '图集属性'),
(9, 1, 'watermark_file_name', 'watermark.png', '水印图片'),
(10, 1, 'pic_url', 'http://127.0.0.1:8080/piclib/', '图片库地址'),
(11, 1, 'preview_url', 'http://127.0.0.1:8080/group/', '预览地址'),
(12, 1, 'iphone_cate_id', '0', 'iphone分类'),
(13, 1, 'piclib_needreplace', '0', '图片地址是否替换'),
(14, 1, 'piclib_rgexp', '^http://127.0.0.1:8080/piclib/', '图片地址替换的正则'),
(15, 1, 'piclib_replacetext', 'http://127.0.0.1:8080/piclib/', '图片地址替换为'),
(16, 1, 'imgdomain_needhash', '0', '图片域名是否散列'),
(17, 1, 'publish_url', '/tmp/photolib/publish', '发布目录'),
(18, 1, 'baiduDress_url', '/tmp/photolib/baidu', '百度服饰接口文件目录'),
(19, 1, 'cate_hair_id', '0', '发型分类'),
(20, 1, 'cate_home_id', '0', '家居分类'),
(21, 1, 'type_hair_id', '0', '发型图集类型'),
(22, 1, 'type_home_id', '0', '家居图集类型'),
(23, 1, 'home_default_tag', '家居', '家居图集默认标签'),
(24, 1, 'home_type', '效果图,实景图', '家居类型'),
(25, 1, 'home_color', '白色,黑色,灰色,红色,黄色,绿色,蓝色', '家居颜色'),
(26, 1, 'home_space', '客厅,卧室,餐厅,厨房,卫生间,书房,阳台', '空间'),
(27, 1, 'home_style', '现代,简约,中式,欧式,田园', '家居风格'),
(28, 1, 'home_costs', '3万以下,3-5万,5-10万,10万以上', '装修花费'),
(29, 1, 'home_area', '60平米以下,60-90平米,90-120平米,120平米以上', '面积'),
(30, 1, 'home_decoration_use', '新房,二手房,别墅', '装修用途'),
(31, 1, 'proxy', '127.0.0.1:3128', '代理服务器'),
(32, 1, 'home_rooms', '一居,二居,三居,四居及以上', '户型'),
(33, 1, 'home_part', '吊顶,背景墙,隔断,门窗,地面', '局部'),
(34, 1, 'hair_face', '圆脸,方脸,长脸,瓜子脸', '脸型'),
(35, 1, 'hair_gaseity', '甜美,知性,时尚,清新', '气质'),
(36, 1, 'hair_situation', '日常,约会,职场,派对', '场合'),
(37, 1, 'hair_style', '长发,中长发,短发,卷发,直发', '发型'),
(38, 1, 'hair_other', '刘海,挑染', '其他'),
(39, 1, 'tags_root_keys', 'space_tag_keys', '标签树的根'),
(40, 1, 'space_tag_keys', 'home_space', '空间标签');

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
