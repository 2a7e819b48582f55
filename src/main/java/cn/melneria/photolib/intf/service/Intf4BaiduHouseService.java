/*
 * Builds photo-set listings for one or more categories and publishes them as XML files.
 * getItemListByCateId calls getGroupByCateIdsXml, which queries groups with status 1 in the
 * collected categories, newest first. It then turns each group into a map through getPhotoInfo,
 * holding set_title, set_desc, set_tag and a piclist of VHousePic entries. The caller supplies the
 * finished text to writeFile or writeFileByName under PUBLISH_URL. That text is first stored as
 * GBK bytes, then transferFile reads it back as GBK and rewrites the same path as UTF-8, so those
 * two steps must run in that order.
 */
package cn.melneria.photolib.intf.service;

import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.GroupDesc;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.intf.vo.VHousePic;
import cn.melneria.photolib.service.AbstractService;
import cn.melneria.photolib.service.FrontService;
import cn.melneria.photolib.util.Pager;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.gelivable.dao.GeliDao;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class Intf4BaiduHouseService extends AbstractService{
    static final Logger LOG = LoggerFactory.getLogger("applog");
    @Autowired
    private FrontService frontService;
    @Autowired
    protected GeliDao geliDao;
    /**
     * Already ends in a slash, so writeFile by page yields a doubled separator such as
     * dataxml//data_3.xml, which java.io.File collapses to one.
     */
    public static final String PUBLISH_URL = "/data/web/pchouse-photo/dataxml/";

    /**
     * 根据类别获取图集列表
     */
    public List<HashMap<String, Object>> getItemListByCateId(List<Long> cateIds,int brange,int erange,boolean range) {
        // Keeps the query's order, newest first, and yields an empty list when no group matches.
        List<HashMap<String, Object>> itemList = new ArrayList<HashMap<String, Object>>();
        List<Group> groups = getGroupByCateIdsXml(cateIds,brange,erange,range);
        if (groups != null && groups.size() > 0 ) {
            for (int i=0; i<groups.size(); i++) {
                Group group = groups.get(i);
                HashMap<String, Object> item = getPhotoInfo(group);
                itemList.add(item);
            }
        }
        return itemList;
    }

    /**
     * 根据分类ID（含子分类）查找图集
     * 
     * @param cateIds
     * @return
     */
    public List<Group> getGroupByCateIdsXml(List<Long> cateIds,int brange,int erange,boolean range) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        List<Long> allCateIds = new ArrayList<Long>();
        List<Group> groups = new ArrayList<Group>();
        // Each requested id is added, and the same list is then handed to getAllChildren, so the
        // IN clause uses whatever the list holds afterwards.
        for (Long cateid : cateIds) {
            allCateIds.add(cateid);
            frontService.getAllChildren(cateid, 1, allCateIds);
        }
        sqlBuilder.appendSql("select group_id from phl_group where category_id in ");
        sqlBuilder.appendValues(allCateIds.toArray());
        sqlBuilder.appendSql(" and status = ").appendValue(1);
        sqlBuilder.appendSql(" order by create_at desc");
        // Without range, the query uses LIMIT in offset, count form: brange 20 and erange 10
        // return rows 21 to 30. With range, both values go to Pager instead, and brange is also
        // the page requested.
        if(!range){
            sqlBuilder.appendSql(" limit ").appendValue(brange)
            .appendSql(" , ").appendValue(erange);
            groups = geliDao.list(Group.class, sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt());
        }else{
            groups = new Pager<Group>(sqlBuilder.getSqlExt(),
                    sqlBuilder.getValuesExt(), brange, erange)
            .getPage(brange, Group.class);
        }
        
        return groups;
    }

    /**
     * 获取图集及其图片信息
     */

    public HashMap<String, Object> getPhotoInfo(Group group) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        List<VHousePic> piclist = new ArrayList<VHousePic>();
        item.put("set_title", group.getName());
        // An absent GroupDesc gives an empty set_desc rather than null.
        item.put("set_desc", group.getGroupDesc() == null ? "" : group.getGroupDesc().getDescription());
        String tag=group.getTag();
        // Each ASCII or full-width comma or semicolon, and each space, becomes a comma; runs of
        // commas then become a literal $$. For example, "a, b；c" becomes "a,,b,c" and then
        // "a$$b$$c".
        String _tag=tag.replaceAll(",|，| |;|；", ",");
         _tag=_tag.replaceAll(",+", "\\$\\$");
        item.put("set_tag",_tag );
        List<Photo> photoList = group.getPhotos();
        String pic_from_url = "";
        String description = "";
        GroupDesc groupDesc = group.getGroupDesc();
        int index=1;
        if (photoList != null && !photoList.isEmpty()) {
            for (Photo photo : photoList) {
                VHousePic housepic = new VHousePic();
                // The source page link is derived from the photo id, and the title falls back to
                // the group name when the photo name is blank.
                pic_from_url = "http://photo.site.example/group/" + photo.getPhotoId() + ".html";
                String name = photo.getName();
                housepic.setPicUrl(photo.getSourceUrl().trim());
                housepic.setPicFromUrl(pic_from_url.trim());
                if (StringUtils.isBlank(name)) {
                    housepic.setPicTitle(group.getName());
                } else {
                    housepic.setPicTitle(name);
                }
                // Only a null photo description falls back to the group description, so an empty
                // one is kept. With no GroupDesc either, the value stays null.
                description = photo.getDescription();
                if (description == null && groupDesc != null) {
                    description = groupDesc.getDescription() == null ? "" : groupDesc.getDescription();
                }
                housepic.setPicDesc(description);
                // Sequence numbers start at 1 and follow the order of group.getPhotos().
                housepic.setPicSeq(index);
                piclist.add(housepic);
                index++;
            }
        }
        item.put("piclist", piclist);

        return item;

    }

    public void writeFile(String text,  boolean isFirst, int pageNo) {
        String publishurl=null;
        // The first file is always alldata_1.xml; other pages are numbered, for example pageNo 3
        // gives data_3.xml.
        if (isFirst) {
            publishurl=PUBLISH_URL+"/alldata_1.xml";
        }else{
            publishurl=PUBLISH_URL+"/data_"+pageNo+".xml";
        }
        // The GBK write must finish before transferFile, which reads the file as GBK and
        // overwrites it in place.
        writeFile(publishurl, text);
        try {
            transferFile(publishurl, publishurl);
        } catch (IOException e) {
            System.err.println("文件转码失败！");
            throw new RuntimeException(e);
        }
    }
    public void writeFileByName(String text,String fileName){
        String publishurl=null;
        // A blank name falls back to one fixed file, so repeated blank calls overwrite each other.
        if (StringUtils.isNotBlank(fileName)) {
            publishurl=PUBLISH_URL+fileName+".xml";
        }else{
            publishurl=PUBLISH_URL+"alldata_noName.xml";
        }
        writeFile(publishurl, text);
        try {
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
          // Creates missing parent directories so the FileOutputStream below can open the file.
          if (!toFile.getParentFile().exists()) { 
              toFile.getParentFile().mkdirs(); 
          } 
          // Empty text still produces a file, with zero bytes.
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
     * 转码gbk转utf-8
     * @throws IOException 
     */
    public void transferFile( String srcFileName, String destFileName ) throws IOException {
         String line_separator = System.getProperty( "line.separator" ); 
        
         FileInputStream fis = new  FileInputStream(srcFileName); 
         StringBuffer content = new  StringBuffer(); 
        
            DataInputStream in = new  DataInputStream(fis );
            BufferedReader reader = new  BufferedReader( new  InputStreamReader (in, "GBK")); 
            String line = null ; 
            // readLine drops each line ending, and the platform separator is appended instead.
            // Endings are therefore normalised, and a final separator is added even if the source
            // had none.
            while ((line = reader.readLine()) != null ) { 
                content.append( line + line_separator); 
            } 
            reader.close(); 
            in.close(); 
        // Input is fully read and closed before the output opens, because source and destination
        // may be the same path and opening a FileOutputStream truncates it.
        fis.close(); 
      
      
         // Re-encodes the GBK-decoded text as UTF-8.
         Writer writer = new  OutputStreamWriter( new  FileOutputStream( destFileName), "utf-8" ); 
         writer.write(content.toString()); 
         writer.close();    
        
     }
}
