-- 元数据表GMETA：标志位'0'/'1'与默认值为非空文本
CREATE TABLE IF NOT EXISTS GMETA (
  META_TABLE VARCHAR(64) NOT NULL,
  META_FIELD VARCHAR(64) NOT NULL,
  META_ALIAS VARCHAR(64) NOT NULL,
  META_NAME VARCHAR(64) NOT NULL DEFAULT '',
  META_TYPE VARCHAR(64) NOT NULL DEFAULT 'VARCHAR(64)',
  META_NULL CHAR(1) NOT NULL DEFAULT '0',
  META_I18N CHAR(1) NOT NULL DEFAULT '0',
  META_PKEY CHAR(1) NOT NULL DEFAULT '0',
  META_WIDTH INT NOT NULL DEFAULT 0,
  META_DEFAULT VARCHAR(64) NOT NULL DEFAULT '',
  META_SORT INT NOT NULL DEFAULT 0,
  PRIMARY KEY (META_TABLE, META_FIELD)
);

-- 基础表：参数PARM、配置CONF、页面PAGE、操作ACTION、角色授权ROLE
REPLACE INTO GMETA (META_TABLE, META_FIELD, META_ALIAS, META_NAME, META_TYPE, META_NULL, META_I18N, META_PKEY, META_SORT) VALUES
  ('PARM', 'PARM_KEY', 'parmkey', '参数', 'VARCHAR(64)', '1', '0', '1', 1),
  ('PARM', 'PARM_VAL', 'parmval', '参数值', 'VARCHAR(255)', '0', '1', '0', 2),
  ('CONF', 'CONF_TAG', 'conftag', '分类', 'VARCHAR(64)', '1', '0', '0', 1),
  ('CONF', 'CONF_KEY', 'confkey', '配置', 'VARCHAR(64)', '1', '0', '1', 2),
  ('CONF', 'CONF_VAL', 'confval', '配置值', 'VARCHAR(255)', '0', '0', '0', 3),
  ('PAGE', 'PAGE_ID', 'pageid', '页面', 'VARCHAR(32)', '1', '0', '1', 1),
  ('PAGE', 'PAGE_NAME', 'pagename', '页面名称', 'VARCHAR(64)', '0', '1', '0', 2),
  ('PAGE', 'PAGE_URL', 'pageurl', '页面地址', 'VARCHAR(255)', '0', '0', '0', 3),
  ('ACTION', 'ACTION_ID', 'actionid', '操作', 'VARCHAR(32)', '1', '0', '1', 1),
  ('ACTION', 'ACTION_PAGE', 'actionpage', '所属页面', 'VARCHAR(32)', '0', '0', '0', 2),
  ('ACTION', 'ACTION_NAME', 'actionname', '操作名称', 'VARCHAR(64)', '0', '1', '0', 3),
  ('ROLE', 'ROLE_ID', 'roleid', '角色', 'VARCHAR(32)', '1', '0', '0', 1),
  ('ROLE', 'ROLE_PAGE', 'rolepage', '授权页面', 'VARCHAR(32)', '0', '0', '0', 2),
  ('ROLE', 'ROLE_ACTION', 'roleaction', '授权操作', 'VARCHAR(32)', '0', '0', '0', 3);
