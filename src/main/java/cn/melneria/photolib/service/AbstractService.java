/*
 * Base class for services, giving each subclass an injected GeliDao, an ExtraService and helpers
 * that run SQL through the DAO's SimpleJdbcTemplate and return one id column as a list.
 */
package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.ExtraFunction;

import java.util.List;
import java.util.Map;

import org.gelivable.dao.GeliDao;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractService {

    /**
     * Static and package-visible, so subclasses in this package write to the same "applog" logger.
     */
    static final Logger LOG = LoggerFactory.getLogger("applog");

    static final int ADMIN_DEF_PAGE_SIZE = 20;

    static final int PAGE_SIZE_25 = 25;

    @Autowired
    protected GeliDao geliDao;
    
    @Autowired
    protected ExtraService extraService;
  
    /**
     * Binds params positionally to the ? placeholders and maps each row to a Long with
     * GeliDao.longIdRowMapper.
     */
    protected List<Long> getIdList(String sql, Object... params) {
        return geliDao.getSimpleJdbcTemplate().query(sql, GeliDao.longIdRowMapper, params);
    }
    
    /**
     * Takes named parameters from the map instead of positional ones.
     */
    protected List<Long> getIdList(String sql, Map<String, Object> params) {
        return geliDao.getSimpleJdbcTemplate().query(sql, GeliDao.longIdRowMapper, params);
    }

    /**
     * Maps each row with GeliDao.stringIdRowMapper and returns the ids as Strings.
     */
    protected List<String> getStringIdList(String sql, Object... params) {
        return geliDao.getSimpleJdbcTemplate().query(sql, GeliDao.stringIdRowMapper, params);
    }

    protected List<String> getStringIdList(String sql, Map<String, Object> params) {
        return geliDao.getSimpleJdbcTemplate().query(sql, GeliDao.stringIdRowMapper, params);
    }
 
    public ExtraFunction getExtraFunction(long id){
        return extraService.getExtraFunction(id);
    } 
}
