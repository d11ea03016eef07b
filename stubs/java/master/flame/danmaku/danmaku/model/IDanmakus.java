/* Stand-in for DanmakuFlameMaster's IDanmakus: a set of danmakus, as a parser yields it. */
package master.flame.danmaku.danmaku.model;

import java.util.List;

public interface IDanmakus {
	void addItem(BaseDanmaku item);

	List<BaseDanmaku> getItems();
}
