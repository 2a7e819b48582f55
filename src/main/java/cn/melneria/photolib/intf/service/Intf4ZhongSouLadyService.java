/*
 * Selects focus groups per category and publishes XML files for them. getGroupListByCateId and
 * getForbiddenGroupListByCateId join phl_focus to phl_group and filter by category and group
 * status. removeFocusByCateByGroup uses getFocusByCateByGroup to drop one focus row for a group.
 * writeFile picks a file name from status, isFirst and cateId under the configured publish_url
 * directory. It writes GBK bytes, then transferFile re-reads the file and rewrites it in GBK.
 */
package cn.melneria.photolib.intf.service;

import cn.melneria.photolib.entity.Config;
import cn.melneria.photolib.entity.Focus;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.service.AbstractService;
import cn.melneria.photolib.service.FrontService;
import cn.melneria.photolib.util.SqlBuilder;
import cn.melneria.photolib.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.gelivable.dao.GeliDao;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class Intf4ZhongSouLadyService extends AbstractService{
    static final Logger LOG = LoggerFactory.getLogger("applog");
    @Autowired
    private FrontService frontService;
    @Autowired
    protected GeliDao geliDao;
    public static final String PUBLISH_URL = "c:\\";

    /**
     * 根据分类ID查找焦点图集
     * 
     * @param cateId
     * @return
     */
    public List<Group> getGroupListByCateId( long cateId, int status,String focusId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.appendSql("select pg.group_id from phl_focus pf ")
                .appendSql(" join phl_group pg on pg.group_id = pf.group_id  ")
                .appendSql(" where pf.category_id = ").appendValue(cateId);
        // The focusId lower bound applies only when status is 1, letting a caller fetch focus
        // entries after a given id. For other statuses the bound is ignored.
        if(StringUtils.isNotEmpty(focusId)&&status==1){
            sqlBuilder.appendSql(" and pf.focus_id > ").appendValue(focusId);
        }
        sqlBuilder.appendSql(" and pg.status = ").appendValue(status);
        // Ascending focus_id order matches the "greater than focusId" bound, so the next call can
        // continue from the last id returned.
        sqlBuilder.appendSql(" order by pf.focus_id asc ");
        LOG.debug("getGroupListByCateId - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
        return geliDao.list(Group.class, sqlBuilder.getSql(), sqlBuilder.getValues());
    }
    //获取被禁止的图集id
    public List<Group> getForbiddenGroupListByCateId( long cateId, int status){
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.appendSql("select pg.group_id from phl_focus pf ")
                .appendSql(" join phl_group pg on pg.group_id = pf.group_id  ")
                .appendSql(" where pf.category_id = ").appendValue(cateId);
        // Has no ORDER BY and no focus_id bound, so row order is left to the database.
        sqlBuilder.appendSql(" and pg.status = ").appendValue(status);
        LOG.debug("getForbiddenGroupListByCateId - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
        return geliDao.list(Group.class, sqlBuilder.getSql(), sqlBuilder.getValues());
    }
    
    
    //根据图集的分类和id删除焦点表中的第一条记录
    public void removeFocusByCateByGroup(long cateId,long groupId){
        List<Focus> lstFocus = getFocusByCateByGroup(cateId,groupId);
        if(lstFocus!=null&&lstFocus.size()>0){
            // Only the first matching focus row is deleted; further rows for the same category and
            // group remain. With no match, nothing happens.
            geliDao.delete(lstFocus.get(0), lstFocus.get(0).getFocusId());
        }
    }
    
    public List<Focus> getFocusByCateByGroup(long cateId,long groupId){
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Selects only focus_id; the Focus objects are built by geliDao.list from those ids.
        sqlBuilder.appendSql("select focus_id from phl_focus where category_id = ").appendValue(cateId).appendSql(" and group_id = ").appendValue(groupId);
        LOG.debug("getFocusByCateByGroup - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
        return geliDao.list(Focus.class, sqlBuilder.getSql(), sqlBuilder.getValues());
    }
    
    
    public void writeFile(String text,  int status,boolean isFirst,String cateId){
        String publishDir = Config.getById(1l).get("publish_url") + "/";//c:\\ 在 Linux 上没有上级目录，改写到配置项 publish_url 的目录
        String publishurl=null;
        // Status 1 selects the normal names and any other status the forbidden names. For example,
        // status 2 with isFirst false and cateId "15" gives data_forbidden_15.xml.
        if(status==1){
            if(isFirst){
                publishurl=publishDir+"alldata_normal.xml";
            }else{
                publishurl=publishDir+"data_normal_"+cateId+".xml";
            }
        }else{
            if(isFirst){
                publishurl=publishDir+"alldata_forbidden.xml";
            }else{
                publishurl=publishDir+"data_forbidden_"+cateId+".xml";
            }
        }
        writeFile(publishurl, text);
        try {
            // Reading and rewriting in GBK leaves the encoding unchanged; the effect is that line
            // endings become the platform separator, with a trailing one added.
            transferFile(publishurl, publishurl);
        } catch (IOException e) {
            System.err.println("文件转码失败！");
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * 生成XML文件
     */
    public void writeFile(String destFilePath, String text) {
         File toFile = new  File(destFilePath); 
          if (!toFile.getParentFile().exists()) { 
              toFile.getParentFile().mkdirs(); 
          } 
          // Empty text still produces a zero-byte file.
          if (StringUtils.isEmpty(text)) {
              text = ""; 
          } 
          OutputStream out = null; 
          try {         
              out = new DataOutputStream( new  BufferedOutputStream( new FileOutputStream( toFile))); 
              // Encodes as GBK and replaces any existing content of the file.
              out.write(text.getBytes("GBK")); 
              out.flush(); 
         
          } catch (Exception e) {
              throw new RuntimeException(e); 
          }  finally  {
              if (out != null) { 
                  try  { 
                    out.close(); 
                      out = null;  
                  } catch (Exception e) {} 
              } 
          } 
    }
    /**
     * 按GBK读取文件并以GBK重新写入
     * @throws IOException 
     */
    public void transferFile( String srcFileName, String destFileName ) throws IOException {
         String line_separator = System.getProperty( "line.separator" ); 
        
         FileInputStream fis = new  FileInputStream(srcFileName); 
         StringBuffer content = new  StringBuffer(); 
        
            DataInputStream in = new  DataInputStream(fis );
            BufferedReader reader = new  BufferedReader( new  InputStreamReader (in, "GBK")); 
            String line = null ; 
            // readLine strips each ending and the platform separator is appended after every line,
            // including the last.
            while ((line = reader.readLine()) != null ) { 
                content.append( line + line_separator); 
            } 
            reader.close(); 
            in.close(); 
        // All input is read and closed before the output opens, since writeFile passes the same
        // path for source and destination and opening the output truncates it.
        fis.close(); 
      
      
         Writer writer = new  OutputStreamWriter( new  FileOutputStream( destFileName), "GBK" ); 
         writer.write(content.toString()); 
         writer.close();    
        
     }
}
