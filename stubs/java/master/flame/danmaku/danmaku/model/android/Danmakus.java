/* Stand-in for DanmakuFlameMaster's Danmakus: a plain list of danmakus. */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

import java.util.ArrayList;
import java.util.List;

public class Danmakus implements IDanmakus {
	/**
	 * Keeps insertion order, unlike the library's Danmakus, which sorts by time.
	 */
	private final List<BaseDanmaku> items = new ArrayList<BaseDanmaku>();

	@Override
	public void addItem(BaseDanmaku item) {
		items.add(item);
	}

	@Override
	public List<BaseDanmaku> getItems() {
		return items;
	}
}
