/* Stand-in for DanmakuFlameMaster's DanmakuTimer: the view's current time in milliseconds, handed to updateTimer. */
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
	public long currMillisecond;
}
