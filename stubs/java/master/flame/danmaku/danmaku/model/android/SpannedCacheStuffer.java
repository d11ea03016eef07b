/* Stand-in for DanmakuFlameMaster's SpannedCacheStuffer: the drawer for styled text (the stand-in view draws the text itself). */
package master.flame.danmaku.danmaku.model.android;

public class SpannedCacheStuffer extends BaseCacheStuffer {
}
