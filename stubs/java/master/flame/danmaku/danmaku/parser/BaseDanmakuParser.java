/* Stand-in for DanmakuFlameMaster's BaseDanmakuParser: yields the danmakus a view starts with. */
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDanmakus;

public abstract class BaseDanmakuParser {
	private IDanmakus danmakus;

	protected abstract IDanmakus parse();

	/** The parsed set; parse() runs once. */
	public IDanmakus getDanmakus() {
		if (danmakus == null) {
			danmakus = parse();
		}
		return danmakus;
	}
}
