/*
 * Declares an init method whose body is empty, so calling it has no effect.
 */
package cn.melneria.photolib.search;

public class SearchHttp {
	public void init(){
	}
}
