/* Stand-in for DanmakuFlameMaster's BaseCacheStuffer: the type of a danmaku drawer, and the Proxy told when a
 * danmaku is about to be drawn and when it is dropped. */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public abstract class BaseCacheStuffer {
	public interface Proxy {
		void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread);

		void releaseResource(BaseDanmaku danmaku);
	}
}
