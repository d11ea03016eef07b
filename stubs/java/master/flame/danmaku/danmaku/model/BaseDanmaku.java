/* Stand-in for DanmakuFlameMaster's BaseDanmaku: one comment to show, with its text, look, type and time. */
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
	public static final int TYPE_SCROLL_RL = 1;
	public static final int TYPE_FIX_TOP = 5;

	public CharSequence text;
	public float textSize;
	public int textColor;
	public int textShadowColor;

	private final int type;
	private long time;

	public BaseDanmaku(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
