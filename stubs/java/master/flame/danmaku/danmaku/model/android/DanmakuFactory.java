/* Stand-in for DanmakuFlameMaster's danmaku factory: makes an empty danmaku of a type. */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {
	DanmakuFactory() {
	}

	public BaseDanmaku createDanmaku(int type) {
		return new BaseDanmaku(type);
	}
}
