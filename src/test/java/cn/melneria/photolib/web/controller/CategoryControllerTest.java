/*
 * Integration tests that drive the category pages through MockMvc and then check the results
 * directly in the database with jdbc. setUp writes a fixed four-node tree with known ids. tearDown
 * runs both before and after each test, so rows left by an interrupted run cannot collide with
 * those ids. Most actions answer with a redirect and leave a flash_notice in the session. flash
 * reads that notice, and value reads one integer column of a category, so each assertion compares
 * plain database state.
 */
package cn.melneria.photolib.web.controller;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.melneria.photolib.entity.Category;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.RequestBuilder;

/** 分类页面：树、编辑、发布/暂扣、排序、移动、回收站、焦点 (A 在根下，B、C 在 A 下，D 在 B 下) */
public class CategoryControllerTest extends AbstractControllerTest {
	/**
	 * A through E form one contiguous id range, so tearDown can remove them with a single between
	 * clause. G and G+1 are group ids and F to F+2 are focus ids, each cleaned by its own
	 * statement.
	 */
	private static final long A = 90000001, B = 90000002, C = 90000003, D = 90000004, E = 90000005, G = 90000021, F = 90000031;
	private MockHttpSession admin;

	@Before
	public void setUp() {
		admin = session(ADMIN);
		// Clearing first removes leftovers from an earlier failed run, which would otherwise make
		// the fixed-key inserts below fail.
		tearDown();
		// Each placeholder pair is (id, parent): A under root 1 and published (status 1); B (seq
		// 0) and C (seq 1) under A; D under B, all three with status 0.
		jdbc.update("insert into phl_category (category_id, parent_id, name, status, seq, create_at) values (?, 1, '测试甲', 1, 0, now()),"
				+ " (?, ?, '测试乙', 0, 0, now()), (?, ?, '测试丙', 0, 1, now()), (?, ?, '测试丁', 0, 0, now())", A, B, A, C, A, D, B);
	}

	@After
	public void tearDown() {
		// The parent_id = A clause also removes categories created under A during a test, such as
		// the one from createAndEditCategory whose id is only known at run time.
		jdbc.update("delete from phl_category where category_id between ? and ? or parent_id = ?", A, E, A);
		jdbc.update("delete from phl_focus where focus_id between ? and ?", F, F + 2);
		jdbc.update("delete from phl_group where group_id in (?, ?)", G, G + 1);
	}

	/** 跳回列表页时带的提示 */
	private String flash(RequestBuilder request) throws Exception {
		// Fails unless the action answered with a temporary redirect, then returns the notice the
		// controller stored for the next page, or null if it set none.
		return (String) mvc.perform(request).andExpect(status().isMovedTemporarily()).andReturn().getRequest().getSession().getAttribute("flash_notice");
	}

	private int value(String column, long id) {
		// The column name is concatenated into the SQL, so pass only literal column names;
		// queryForInt needs exactly one matching row.
		return jdbc.queryForInt("select " + column + " from phl_category where category_id = ?", id);
	}

	@Test
	public void treeAndChildrenGrid() throws Exception {
		String tree = mvc.perform(get("/category/list.htm").session(admin).param("id", "" + A))
				.andExpect(model().attribute("category", Category.getById(A)))
				.andReturn().getModelAndView().getModel().get("categoryArray").toString();
		// Finding D's click handler in A's tree shows the tree reaches grandchildren, not only
		// direct children.
		assertTrue(tree, tree.contains("\"click\":\"getCate(" + D + ");\""));
		mvc.perform(get("/category/getChildren.htm").session(admin).param("cId", "" + A))
				.andExpect(content().string(containsString("\"id\":" + B))).andExpect(content().string(containsString("测试丙")));
	}

	@Test
	public void createAndEditCategory() throws Exception {
		mvc.perform(get("/category/editcategory.htm").session(admin).param("pid", "" + A)).andExpect(model().attributeExists("templateList", "htmlTemplateList"));
		// An empty id makes the post a create; the redirect goes back to the parent's list.
		mvc.perform(post("/category/editcategory.htm").session(admin).param("id", "").param("parentId", "" + A).param("code", "x").param("name", "测试新")
				.param("title", "标题").param("keyword", "k").param("description", "d").param("htmlTemplateId", "0").param("defaultTemplateId", "0").param("counter", "3"))
				.andExpect(redirectedUrl("list.htm?id=" + A));
		long id = jdbc.queryForLong("select category_id from phl_category where parent_id = ? and name = '测试新'", A);
		// B and C already hold seq 0 and 1 under A, so the new sibling is expected at seq 2.
		assertEquals(2, value("seq", id));
		mvc.perform(get("/category/editcategory.htm").session(admin).param("id", "" + id)).andExpect(model().attribute("command", Category.getById(id)));
		// This update omits the template and description params; only name, title and counter are
		// checked afterwards.
		mvc.perform(post("/category/editcategory.htm").session(admin).param("id", "" + id).param("parentId", "" + A).param("code", "x").param("name", "测试新二")
				.param("title", "标题二").param("counter", "4")).andExpect(redirectedUrl("list.htm?id=" + A));
		assertEquals("测试新二,标题二,4", jdbc.queryForObject("select concat_ws(',', name, title, counter) from phl_category where category_id = ?", String.class, id));
	}

	@Test
	public void publishAndLock() throws Exception {
		mvc.perform(get("/category/publish.htm").session(admin).param("id", "" + B)).andExpect(redirectedUrl("list.htm?id=" + A));
		assertEquals(1, value("status", B));
		mvc.perform(get("/category/lock.htm").session(admin).param("id", "" + B));
		// Locking gives -1, distinct from the 0 that B started with, so the three states 0, 1 and
		// -1 can be told apart.
		assertEquals(-1, value("status", B));
		// The root category, id 1, is refused with a notice instead of being locked.
		assertEquals("根节点不能暂扣！", flash(get("/category/lock.htm").session(admin).param("id", "1")));
		// Publishing all under A sets both children to 1, so their sum is 2.
		mvc.perform(get("/category/publish_all_cate.htm").session(admin).param("id", "" + A));
		assertEquals(2, value("status", B) + value("status", C));
		// batch_lock receives the ids as one comma-separated value while batch_publish below
		// receives repeated ids params; both forms are accepted.
		assertEquals("批量暂扣成功！", flash(get("/category/batch_lock.htm").session(admin).param("ids", B + "," + C)));
		assertEquals(-2, value("status", B) + value("status", C));
		assertEquals("批量发布成功！", flash(get("/category/batch_publish.htm").session(admin).param("ids", "" + B, "" + C)));
		assertEquals(2, value("status", B) + value("status", C));
	}

	@Test
	public void reorderSiblings() throws Exception {
		// C starts at seq 1 and B at 0; asking move_seq to put C at 1 leaves C at 0 and B at 1, so
		// the two swap.
		mvc.perform(get("/category/move_seq.htm").session(admin).param("id", "" + C).param("seq", "1")).andExpect(redirectedUrl("list.htm?id=" + A));
		assertEquals("0,1", value("seq", C) + "," + value("seq", B));
		// ids and seqs pair by position: B gets 5, C gets 7.
		assertEquals("修改序列成功！", flash(get("/category/batch_updateSeq.htm").session(admin).param("ids", "" + B, "" + C).param("seqs", "5", "7")));
		assertEquals("5,7", value("seq", B) + "," + value("seq", C));
	}

	@Test
	public void moveCategoriesButNotUnderOwnChild() throws Exception {
		assertTrue(mvc.perform(get("/category/select.htm").session(admin)).andReturn().getModelAndView().getModel().get("categoryTree").toString()
				.contains("select(" + D + ",'测试丁');"));
		// pid is D's current parent B, which is also the list the redirect returns to; pid_to C is
		// the new parent.
		mvc.perform(get("/category/move.htm").session(admin).param("ids", "" + D).param("pid", "" + B).param("pid_to", "" + C))
				.andExpect(redirectedUrl("list.htm?id=" + B));
		assertEquals(C, value("parent_id", D));
		// Choosing B itself as B's new parent is refused, and B stays under A.
		assertEquals("不能选择子类做为自己的父类,否则形成死循环！", flash(get("/category/move.htm").session(admin).param("ids", "" + B).param("pid", "" + A).param("pid_to", "" + B)));
		assertEquals(A, value("parent_id", B));
		// moveCategory answers with plain text rather than a redirect; moving A under its
		// grandchild D is refused.
		mvc.perform(post("/category/moveCategory.htm").session(admin).param("ids", "" + A).param("pid", "1").param("pid_to", "" + D))
				.andExpect(content().string("不能选择子类做为自己的父类,否则形成死循环！"));
		assertEquals(1, value("parent_id", A));
		mvc.perform(post("/category/moveCategory.htm").session(admin).param("ids", "" + D).param("pid", "" + C).param("pid_to", "" + B))
				.andExpect(content().string("success"));
		assertEquals(B, value("parent_id", D));
	}

	@Test
	public void editorIsCheckedOnEachCategoryAndGroupHeNames() throws Exception {
		// The editor ends up with the listed function numbers granted on category B only.
		revokeEditor();
		for (int function : new int[] { 9, 10, 11, 14, 18 }) {
			grantEditor(function, B);
		}
		MockHttpSession editor = session(EDITOR);
		// E is a published child of root, outside the category the editor was granted.
		jdbc.update("insert into phl_category (category_id, parent_id, name, status, seq, create_at) values (?, 1, '测试戊', 1, 0, now())", E);
		// Group G sits in D and group G+1 in C, so changing their kinds touches C.
		jdbc.update("insert into phl_group (group_id, name, category_id, status, kinds) values (?, '测试组图', ?, 1, 0), (?, '测试组图二', ?, 1, 0)", G, D, G + 1, C);
		// Each refused request names C or E, or a group in C, together with categories the editor
		// may handle.
		String[] refused = { "batch_publish.htm?ids=" + D + "," + C, "batch_lock.htm?ids=" + B + "," + E, "batch_updateSeq.htm?seqs=5,7&ids=" + D + "," + C,
				"move_seq.htm?seq=1&id=" + C, "batch_changekinds.htm?values=3,4&ids=" + G + "," + (G + 1), "move.htm?pid=" + B + "&pid_to=" + D + "&ids=" + C,
				"move.htm?pid=" + B + "&pid_to=" + E + "&ids=" + D, "moveCategory.htm?pid=" + B + "&pid_to=" + D + "&ids=" + C };
		for (String action : refused) {
			mvc.perform(get("/category/" + action).session(editor)).andExpect(model().attributeExists("exception"));
		}
		// Every value still matches the fixture. B keeping 0 shows that the refused batch_lock on
		// B and E did not change B either.
		assertEquals("0,0,1,0,1", value("status", B) + "," + value("status", C) + "," + value("status", E) + "," + value("seq", D) + "," + value("seq", C));
		assertEquals(A + "," + B, value("parent_id", C) + "," + value("parent_id", D));
		// Both kinds are 0, so the unordered group_concat gives the same text whatever its order.
		assertEquals("0,0", jdbc.queryForObject("select group_concat(kinds) from phl_group where group_id in (?, ?)", String.class, G, G + 1));
		// With only B and its child D named, the same editor's batch succeeds.
		assertEquals("批量发布成功！", flash(get("/category/batch_publish.htm").session(editor).param("ids", B + "," + D)));
	}

	@Test
	public void trashRefusesRootAndNonEmptyThenRestoresAndDestroys() throws Exception {
		assertEquals("根节点不能删除！", flash(get("/category/delete.htm").session(admin).param("id", "1")));
		// B is refused because it still holds D.
		assertEquals("本分类下还有子分类或组图,或者垃圾箱中还有子分类或组图,不能删除,请检查！", flash(get("/category/delete.htm").session(admin).param("id", "" + B)));
		assertEquals("删除成功！", flash(get("/category/delete.htm").session(admin).param("id", "" + D)));
		// Deleting moves D to the trash: parent_id becomes 0 and original_parent_id keeps B for
		// restoring.
		assertEquals("0," + B, value("parent_id", D) + "," + value("original_parent_id", D));
		// The trash page for B lists D as its only trashed child.
		assertEquals(1, ((List<?>) mvc.perform(get("/category/trash.htm").session(admin).param("id", "" + B)).andReturn().getModelAndView().getModel().get("categoryList")).size());
		mvc.perform(get("/category/restore.htm").session(admin).param("id", "" + D)).andExpect(redirectedUrl("list.htm?id=" + B));
		assertEquals(B, value("parent_id", D));
		// D is trashed again so that destroy acts on a trashed category.
		mvc.perform(get("/category/delete.htm").session(admin).param("id", "" + D));
		mvc.perform(get("/category/destroy.htm").session(admin).param("id", "" + D)).andExpect(redirectedUrl("trash.htm?id=" + B));
		assertEquals(0, jdbc.queryForInt("select count(1) from phl_category where category_id = ?", D));
	}

	@Test
	public void focusListIsOrderedAndDeleted() throws Exception {
		jdbc.update("insert into phl_group (group_id, name, category_id, status) values (?, '测试组图', ?, 1)", G, A);
		// Three focus rows of A with urls a, b, c at seq 0, 1, 2.
		jdbc.update("insert into phl_focus (focus_id, category_id, group_id, url, seq) values (?, ?, ?, 'a', 0), (?, ?, ?, 'b', 1), (?, ?, ?, 'c', 2)",
				F, A, G, F + 1, A, G, F + 2, A, G);
		List<?> focusList = (List<?>) mvc.perform(get("/category/focus.htm").session(admin).param("id", "" + A)).andReturn().getModelAndView().getModel().get("focusList");
		assertEquals(3, focusList.size());
		// Moving c (F+2) to seq 1 gives the order c, a, b.
		mvc.perform(get("/category/move_focus.htm").session(admin).param("id", "" + A).param("fid", "" + (F + 2)).param("seq", "1"));
		assertEquals("c,a,b", urls());
		// The fid params give the new order by position: b, a, c.
		mvc.perform(post("/category/batch_move_focus.htm").session(admin).param("id", "" + A).param("fid", "" + (F + 1), "" + F, "" + (F + 2))
				.param("adflags", "0", "0", "0").param("adseq", "0", "0", "0")).andExpect(redirectedUrl("focus.htm?id=" + A));
		assertEquals("b,a,c", urls());
		mvc.perform(get("/category/delete_focus.htm").session(admin).param("id", "" + A).param("fid", "" + F));
		assertEquals("b,c", urls());
		mvc.perform(get("/category/batch_delete_focus.htm").session(admin).param("id", "" + A).param("fids", "" + (F + 1), "" + (F + 2)));
		// With no rows left, group_concat returns null.
		assertEquals(null, urls());
	}

	@Test
	public void focusPageChangesTheKindsOfItsGroups() throws Exception {
		jdbc.update("insert into phl_group (group_id, name, category_id, status, kinds) values (?, '测试组图', ?, 1, 0), (?, '测试组图二', ?, 1, 0)", G, A, G + 1, A);
		assertEquals("批量修改样式成功!", flash(post("/category/batch_changekinds.htm").session(admin).param("ids", "" + G, "" + (G + 1)).param("values", "3", "4").param("pageNo", "2")));
		// ids and values pair by position: G gets 3, G+1 gets 4.
		assertEquals("3,4", jdbc.queryForObject("select group_concat(kinds order by group_id) from phl_group where group_id in (?, ?)", String.class, G, G + 1));
	}

	private String urls() {
		// Joins A's focus urls in seq order, giving the visible order as one string.
		return jdbc.queryForObject("select group_concat(url order by seq) from phl_focus where category_id = ?", String.class, A);
	}
}
