/*
 * Callback that receives a SwipeMenu and adds its items to it.
 */
package eu.raldeza.raldeza.libs.SwipeMenuListView;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);

}
