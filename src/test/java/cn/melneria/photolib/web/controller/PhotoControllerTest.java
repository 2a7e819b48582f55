/*
 * Exercises the photo pages of one group through MockMvc. setUp runs tearDown, then creates a
 * category, template, picture size and group, plus photos P1–P3 at seq 1–3. It also resolves
 * folder, the group's directory under PictureReader's root read by reflection, where the upload
 * tests place image files. tearDown removes the files, then photo-dependent rows through MINE
 * before the photos, groups and lookup rows. photos() reads one column across the group in seq
 * order, giving most assertions a compact comma-separated form.
 */
package cn.melneria.photolib.web.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import cn.melneria.auth.Function;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.piclib.client.PictureReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;

/** 组图的图片：图片页、从图片库上传、按地址添加、编辑、排序、批量编辑、回收站 */
public class PhotoControllerTest extends AbstractControllerTest {
	/**
	 * Ids in the 110000000 band; equal values are fine because they key different tables.
	 */
	private static final long CATE = 110000001, TEMPLATE = 110000001, SIZE = 110000001, GROUP = 110000001, P1 = 110000001, P2 = 110000002, P3 = 110000003;
	private static final long CATE2 = 110000002, GROUP2 = 110000002, P4 = 110000004, P5 = 110000005;
	/**
	 * Selects photos now in GROUP or trashed from it through original_group_id.
	 */
	private static final String G = "" + GROUP, MINE = "(select photo_id from (select photo_id from phl_photo where group_id = " + G + " or original_group_id = " + G + ") t)";
	private MockHttpSession admin;
	private File folder;

	@Before
	public void setUp() {
		admin = session(ADMIN);
		tearDown();
		jdbc.update("insert into phl_category (category_id, parent_id, name, status) values (?, 1, 'photo分类', 1)", CATE);
		jdbc.update("insert into phl_template (template_id, name) values (?, 'photo模板')", TEMPLATE);
		jdbc.update("insert into phl_pic_size (pic_size_id, name, width, height) values (?, 'photo尺寸', 100, 75)", SIZE);
		jdbc.update("insert into phl_group (group_id, name, category_id, template_id) values (?, 'photo组图', ?, ?)", GROUP, CATE, TEMPLATE);
		jdbc.update("insert into phl_photo (photo_id, group_id, name, url, seq) values (?, ?, '一', 'http://127.0.0.1/a.jpg', 1), (?, ?, '二', 'http://127.0.0.1/b.jpg', 2), (?, ?, '三', 'http://127.0.0.1/c.jpg', 3)",
				P1, GROUP, P2, GROUP, P3, GROUP);
		// Uploads below pass tid equal to the group id, and the image files they need are written
		// into this directory.
		folder = new File((String) ReflectionTestUtils.getField(wac.getBean(PictureReader.class), "root"), G);
	}

	@After
	public void tearDown() {
		// deleteQuietly does nothing when the folder was never created.
		FileUtils.deleteQuietly(folder);
		jdbc.update("delete from phl_pic_file where photo_id in " + MINE);
		jdbc.update("delete from phl_photo_phl_tag where photo_id in " + MINE);
		jdbc.update("delete from phl_tag where value like 'photo标签%'");
		jdbc.update("delete from phl_log where photo_id between ? and ?", P1, P5);
		// The P1–P5 range also catches P4 and P5, which belong to GROUP2 or its trash.
		jdbc.update("delete from phl_photo where group_id = ? or original_group_id = ? or photo_id between ? and ?", GROUP, GROUP, P1, P5);
		jdbc.update("delete from phl_group where group_id in (?, ?)", GROUP, GROUP2);
		jdbc.update("delete from phl_pic_size where pic_size_id = ?", SIZE);
		jdbc.update("delete from phl_template where template_id = ?", TEMPLATE);
		jdbc.update("delete from phl_category where category_id in (?, ?)", CATE, CATE2);
		revokeEditor();
	}

	/** 组图中图片的 id（按次序），或 name 等列用逗号连起来 */
	private String photos(String column) {
		// column is spliced in as SQL text, so callers may pass expressions as well as column
		// names.
		return jdbc.queryForObject("select group_concat(" + column + " order by seq) from phl_photo where group_id = ?", String.class, GROUP);
	}

	private void image(String name, int width, int height) throws Exception {
		folder.mkdirs();
		// Writes a blank JPEG of the given size; the upload test checks these sizes back.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder, name));
	}

	private String uploadError() throws Exception {
		// Expects the error view and returns the message of the exception in its model.
		return ((Exception) mvc.perform(post("/group/upload_photo.htm").session(admin).param("id", G).param("tid", G).param("picSizeIds", "" + SIZE))
				.andExpect(view().name("error")).andReturn().getModelAndView().getModel().get("exception")).getMessage();
	}

	@Test
	public void photoPageShowsTheGroupsPhotosInOrder() throws Exception {
		Group group = (Group) mvc.perform(get("/group/photo.htm").session(admin).param("id", G).param("view", "list"))
				.andExpect(view().name("group/photo")).andExpect(model().attribute("view", "list")).andExpect(model().attributeExists("groupTemplate", "category"))
				.andReturn().getModelAndView().getModel().get("group");
		List<Photo> photos = group.getPhotos();
		// Photos come back in seq order, so P3 is third.
		assertEquals(P3, photos.get(2).getPhotoId());
		assertEquals("http://127.0.0.1/a.jpg", photos.get(0).getUrl());
	}

	@Test
	public void uploadAddsTheTransactionsPicturesAfterTheOthersWithTheirExtraSizes() throws Exception {
		image("x.jpg", 40, 30);
		// Named like an extra size of x.jpg; it is expected as a picture file of x, not as a
		// photo.
		image("x_20x15.jpg", 20, 15);
		image("y.jpg", 50, 20);
		// 没有上传权限的编辑被拒绝
		mvc.perform(post("/group/upload_photo.htm").session(session(EDITOR)).param("id", G).param("tid", G).param("picSizeIds", "" + SIZE))
				.andExpect(model().attribute("exception", org.hamcrest.CoreMatchers.instanceOf(SecurityException.class)));
		// The upload right is granted on the group's category only.
		grantEditor(Function.PHOTO_UPLOAD, CATE);
		mvc.perform(post("/group/upload_photo.htm").session(session(EDITOR)).param("id", G).param("tid", G).param("picSizeIds", "" + SIZE))
				.andExpect(redirectedUrl("photo.htm?id=" + G));
		String base = (String) ReflectionTestUtils.getField(wac.getBean(PictureReader.class), "baseUrl") + G + "/";
		// The two new photos take seq 4 and 5 after the existing three.
		assertEquals("1,2,3,4,5", photos("seq"));
		// x and y become photos with their own sizes; x_20x15 does not.
		assertEquals(base + "x.jpg:40x30;" + base + "y.jpg:50x20", jdbc.queryForObject(
				"select group_concat(url, ':', width, 'x', height order by seq separator ';') from phl_photo where group_id = ? and seq > 3", String.class, GROUP));
		// x_20x15 is stored as an extra file of x with type 5.
		assertEquals(base + "x_20x15.jpg:20x15:5", jdbc.queryForObject("select group_concat(url, ':', width, 'x', height, ':', type) from phl_pic_file where photo_id in " + MINE, String.class));
	}

	@Test
	public void uploadOfAnUnknownOrEmptyTransactionGivesItsMessage() throws Exception {
		// With no folder yet, the transaction is unknown.
		assertEquals(true, uploadError().startsWith("上传失败: 没有该上传事务"));
		folder.mkdirs();
		// An empty folder is a transaction without pictures, and no photo is added.
		assertEquals(true, uploadError().startsWith("上传失败: 上传事务中没有图片"));
		assertEquals("1,2,3", photos("seq"));
	}

	@Test
	public void uploadByUrlAddsOneThumbnailPerPictureSize() throws Exception {
		// Each value is ';'-separated, ending in width and height; the URL sets the name.
		mvc.perform(post("/group/upc_upload_photo.htm").session(admin).param("id", G).param("photos", "http://127.0.0.1/p/d.jpg;1234;800;600", "http://127.0.0.1/p/e.png;99;10;20"))
				.andExpect(redirectedUrl("photo.htm?id=" + G));
		// The character four before the end is the file name's last letter, e.g. 'd' in
		// ".../d.jpg", so the order reads a to e.
		assertEquals("a,b,c,d,e", photos("substring(url, length(url) - 4, 1)"));
		assertEquals("800x600", jdbc.queryForObject("select concat(width, 'x', height) from phl_photo where group_id = ? and seq = 4", String.class, GROUP));
		int sizes = jdbc.queryForInt("select count(1) from phl_pic_size");
		// Each of the two added photos gets one file per row in phl_pic_size, the test size
		// included.
		assertEquals(2 * sizes, jdbc.queryForInt("select count(1) from phl_pic_file where photo_id in " + MINE));
		// For the 100x75 size, d.jpg gets d_100x75.jpg beside it.
		assertEquals("http://127.0.0.1/p/d_100x75.jpg", jdbc.queryForObject("select url from phl_pic_file where width = 100 and height = 75 and url like '%d_100x75%' and photo_id in " + MINE, String.class));
	}

	@Test
	public void onePhotoIsShownBetweenItsNeighboursAndSavedWithItsTags() throws Exception {
		// P2 sits between P1 and P3, and index counts from 1.
		mvc.perform(get("/photo/list.htm").session(admin).param("id", "" + P2)).andExpect(view().name("photo/list"))
				.andExpect(model().attribute("prevPhotoId", P1)).andExpect(model().attribute("nextPhotoId", P3)).andExpect(model().attribute("index", 2));
		mvc.perform(post("/photo/update.htm").session(admin).param("id", "" + P2).param("name", "新名").param("tag", "photo标签甲,photo标签乙")
				.param("description", "说明").param("link", "http://127.0.0.1/l")).andExpect(redirectedUrl("list.htm?id=" + P2))
				.andExpect(request().sessionAttribute("flash_notice", "保存成功"));
		assertEquals("新名,说明,http://127.0.0.1/l", jdbc.queryForObject("select concat_ws(',', name, description, link) from phl_photo where photo_id = ?", String.class, P2));
		// Tags are kept in the order they were submitted.
		assertEquals("photo标签甲,photo标签乙", jdbc.queryForObject(
				"select group_concat(t.value order by pt.seq) from phl_photo_phl_tag pt join phl_tag t on t.tag_id = pt.tag_id where pt.photo_id = ?", String.class, P2));
	}

	@Test
	public void photosAreMovedOneByOneOrInANewOrder() throws Exception {
		// Moving P3 to seq 1 shifts the others down, giving 三,一,二.
		mvc.perform(get("/group/move_photo.htm").session(admin).param("pid", "" + P3).param("seq", "1")).andExpect(redirectedUrl("photo.htm?id=" + G));
		assertEquals("三,一,二", photos("name"));
		// The submitted pid order becomes the new order.
		mvc.perform(post("/group/move_photo_batch.htm").session(admin).param("id", G).param("pid", "" + P2, "" + P1, "" + P3)).andExpect(redirectedUrl("photo.htm?id=" + G));
		assertEquals("二,一,三", photos("name"));
	}

	@Test
	public void namesAndDescriptionsAreEditedInBatch() throws Exception {
		// Each item's name comes from its own name_<id> field.
		mvc.perform(post("/group/batch_update_photo.htm").session(admin).param("id", G).param("itemIds", "" + P1, "" + P2).param("name_" + P1, "甲").param("name_" + P2, "乙"))
				.andExpect(redirectedUrl("photo.htm?id=" + G));
		assertEquals("甲,乙,三", photos("name"));
		// pid, name and description pair by position; P2 is untouched, and the redirect goes to
		// the list view.
		mvc.perform(post("/photo/batchUpdatePhoto.htm").session(admin).param("id", G).param("pid", "" + P1, "" + P3).param("name", "A", "C").param("description", "a", "c"))
				.andExpect(redirectedUrl("/group/photo.htm?id=" + G + "&view=list"));
		// coalesce keeps the row of P2, which has no description, as plain 乙.
		assertEquals("Aa,乙,Cc", photos("concat(name, coalesce(description, ''))"));
	}

	@Test
	public void photosGoToTheTrashAndAreRestoredOrDestroyed() throws Exception {
		mvc.perform(get("/group/delete_photo.htm").session(admin).param("pid", "" + P1)).andExpect(redirectedUrl("photo.htm?id=" + G));
		mvc.perform(post("/group/delete_photo_batch.htm").session(admin).param("id", G).param("itemIds", "" + P2)).andExpect(redirectedUrl("photo.htm?id=" + G));
		// Photos in the trash no longer appear in the group.
		assertEquals("三", photos("name"));
		List<?> trash = (List<?>) mvc.perform(get("/photo/trash.htm").session(admin).param("id", G)).andExpect(model().attributeExists("group", "category"))
				.andReturn().getModelAndView().getModel().get("photoList");
		// Both trashed photos are listed.
		assertEquals(2, trash.size());
		mvc.perform(post("/photo/batch_restore_photo.htm").session(admin).param("id", G).param("pid", "" + P1)).andExpect(redirectedUrl("trash.htm?id=" + G));
		mvc.perform(post("/photo/batch_destroy_photo.htm").session(admin).param("id", G).param("pid", "" + P2)).andExpect(redirectedUrl("trash.htm?id=" + G));
		assertEquals("一,三", photos("name"));
		// The destroyed P2 row is gone entirely, not just moved out of the group.
		assertEquals(0, jdbc.queryForInt("select count(1) from phl_photo where photo_id = ?", P2));
	}

	@Test
	public void anEditorChangesOnlyThePhotosOfTheGroupsHeHasTheRightOn() throws Exception {
		jdbc.update("insert into phl_category (category_id, parent_id, name, status) values (?, 1, 'photo分类乙', 1)", CATE2);
		jdbc.update("insert into phl_group (group_id, name, category_id, template_id) values (?, 'photo组图乙', ?, ?)", GROUP2, CATE2, TEMPLATE);
		// P4 sits in GROUP2, and P5 was trashed from GROUP2 (group 0); the editor's right covers
		// CATE only.
		jdbc.update("insert into phl_photo (photo_id, group_id, original_group_id, name, url, seq) values (?, ?, 0, '四', 'http://127.0.0.1/d.jpg', 1),"
				+ " (?, 0, ?, '五', 'http://127.0.0.1/e.jpg', 2)", P4, GROUP2, P5, GROUP2);
		grantEditor(Function.PHOTO_ADMIN, CATE);
		MockHttpSession editor = session(EDITOR);
		// 每张图片查它自己组图的分类，不只查提交的组图
		mvc.perform(post("/photo/batchUpdatePhoto.htm").session(editor).param("id", G).param("pid", "" + P1, "" + P4).param("name", "A", "D").param("description", "a", "d"));
		mvc.perform(post("/group/batch_update_photo.htm").session(editor).param("id", G).param("itemIds", "" + P1, "" + P4).param("name_" + P1, "甲").param("name_" + P4, "丁"));
		mvc.perform(post("/group/move_photo_batch.htm").session(editor).param("id", G).param("pid", "" + P4, "" + P1));
		mvc.perform(post("/group/delete_photo_batch.htm").session(editor).param("id", G).param("itemIds", "" + P1, "" + P4));
		// P5 came from GROUP2, so restoring or destroying it through G is refused.
		mvc.perform(post("/photo/batch_restore_photo.htm").session(editor).param("id", G).param("pid", "" + P5));
		mvc.perform(post("/photo/batch_destroy_photo.htm").session(editor).param("id", G).param("pid", "" + P5));
		// P1, P4 and P5 keep their names, seq and groups; P5 is still in the trash.
		assertEquals("一:1:" + GROUP + ":0,四:1:" + GROUP2 + ":0,五:2:0:" + GROUP2, jdbc.queryForObject("select group_concat(concat_ws(':', name, seq, group_id, original_group_id)"
				+ " order by photo_id) from phl_photo where photo_id in (?, ?, ?)", String.class, P1, P4, P5));
		// 恢复的图片记在它自己的组图下
		mvc.perform(post("/photo/batch_restore_photo.htm").session(admin).param("id", G).param("pid", "" + P5));
		assertEquals(GROUP2, jdbc.queryForLong("select group_id from phl_log where photo_id = ?", P5));
	}
}
