/*
 * Maintains config items that belong to a Config, and keeps a version counter on the parent
 * Config. Each create, update or delete of an item raises that counter by one inside the same
 * transaction. The lookups build their queries with SqlBuilder through two private helpers: one
 * matches an item's description exactly, the other matches its value with LIKE. setConfigItemByKey
 * creates or updates an item by its key through the same versioning methods.
 */
package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.Config;
import cn.melneria.photolib.entity.ConfigItem;
import cn.melneria.photolib.util.SqlBuilder;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ConfigService extends AbstractService {

    /**
     * 创建配置项目.
     *
     * @param configItem
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void createConfigItem(ConfigItem configItem) {

        // The item is written first; then its Config is read, its version raised by one and saved,
        // so 4 becomes 5.
        geliDao.create(configItem);

        // 版本更新
        Config config = Config.getById(configItem.getConfigId());
        config.setVersion(config.getVersion() + 1);
        geliDao.update(config);

        LOG.debug("createConfigItem - {}", geliDao.object2String(configItem));

    }

    /**
     * 更新配置项目.
     *
     * @param configItem
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void updateConfigItem(ConfigItem configItem) {

        geliDao.update(configItem);

        // 版本更新
        Config config = Config.getById(configItem.getConfigId());
        config.setVersion(config.getVersion() + 1);
        geliDao.update(config);

        LOG.debug("updateConfigItem - {}", geliDao.object2String(configItem));

    }

    /**
     * 删除配置项目.
     *
     * @param configItem
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void removeConfigItem(ConfigItem configItem) {

        // 版本更新
        Config config = Config.getById(configItem.getConfigId());

        // The parent Config is loaded before the item is deleted, and the version bump follows the
        // delete.
        geliDao.delete(configItem, configItem.getConfigItemId());

        config.setVersion(config.getVersion() + 1);
        geliDao.update(config);

        LOG.debug("deleteConfigItem - {}", geliDao.object2String(configItem));

    }

    /**
     * 根据描述获取
     */
    @JSONField(deserialize = false, serialize = false)
    public List<ConfigItem> getByDescription(long configId, String description) {
        SqlBuilder sql = getByDescriptionSQL(configId, description);
        return geliDao.list(ConfigItem.class, sql.getSqlExt(), sql.getValuesExt());
    }

    /**
     * 寻找描述文字或属性值对应的ConfigItem路径,支持按描述精确查询,按值模糊查询.
     *
     * @param configId
     * @param tag
     * @return
     */
    @JSONField(deserialize = false, serialize = false)
    public String[] getPath(long configId, String tag) {

        // Returns two strings. An exact description match gives [tag, ""]; failing that, values
        // are searched for tag as a substring, and the last match's description gives
        // [description, tag]; no match leaves ["", ""].
        String[] path = new String[]{"", ""};
        SqlBuilder sql = getByDescriptionSQL(configId, tag);
        List<ConfigItem> list = geliDao.list(ConfigItem.class, sql.getSqlExt(), sql.getValuesExt());
        if (list.isEmpty()) {
            // Wrapping tag in % makes a substring match; any % or _ inside tag also act as LIKE
            // wildcards.
            sql = getByValueSQL(configId, "%" + tag + "%");
            list = geliDao.list(ConfigItem.class, sql.getSqlExt(), sql.getValuesExt());
            if (!list.isEmpty()) {
                int ind = list.size() - 1;
                path[0] = list.get(ind).getDescription();
                path[1] = tag;
            }
        } else {
            path[0] = tag;
        }
        return path;
    }


    private SqlBuilder getByDescriptionSQL(long configId, String description) {
        SqlBuilder sql = new SqlBuilder();
        sql.appendSql("select config_item_id from phl_config_item ");
        // Values go in through appendValue rather than into the SQL text, and
        // getSqlExt/getValuesExt read them back for the DAO.
        sql.appendSql("where config_id = ").appendValue(configId);
        sql.appendSql(" and description = ").appendValue(description);
        return sql;
    }

    private SqlBuilder getByValueSQL(long configId, String value) {
        SqlBuilder sql = new SqlBuilder();
        sql.appendSql("select config_item_id from phl_config_item ");
        sql.appendSql("where config_id = ").appendValue(configId);
        sql.appendSql(" and value like ").appendValue(value);
        return sql;
    }


    /**
     * 功能 设置项. 配置项按照key设置值
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void setConfigItemByKey(long configId, String key, String value) {
        // Looks up items by config id and the ky column; if any exist, the first gets the new
        // value, otherwise a new item is created with a fixed description text. Both paths go
        // through the methods above, so the Config version rises by one either way.
        SqlBuilder sql = new SqlBuilder();
        sql.appendSql("select config_item_id from phl_config_item").
                appendSql(" where config_id =").appendValue(configId).
                appendSql(" and ky =").appendValue(key);

        List<ConfigItem> configItemList = geliDao.list(ConfigItem.class, sql.getSqlExt(), sql.getValuesExt());
        if (configItemList.size() != 0) {
            ConfigItem configItem = configItemList.get(0);
            configItem.setValue(value);
            updateConfigItem(configItem);
        } else {
            ConfigItem configItem = new ConfigItem();
            configItem.setConfigId(configId);
            configItem.setKey(key);
            configItem.setValue(value);
            configItem.setDescription("亲子网定制接口缓存信息，为一串json格式数据");
            createConfigItem(configItem);
        }
    }
}
