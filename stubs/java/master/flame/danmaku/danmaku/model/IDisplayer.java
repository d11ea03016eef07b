/* Stand-in for DanmakuFlameMaster's IDisplayer: the text style constant the project picks. */
package master.flame.danmaku.danmaku.model;

public interface IDisplayer {
	int DANMAKU_STYLE_STROKEN = 2;
}
