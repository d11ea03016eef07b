/* Stand-in for DanmakuFlameMaster's DanmakuContext: keeps the display settings; the stand-in DanmakuView uses the
 * text scale, scroll speed, row limits, style and cache proxy. */
package master.flame.danmaku.danmaku.model.android;

import java.util.HashMap;
import java.util.Map;

public class DanmakuContext {
	public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();

	private int style;
	private float styleValue;
	/**
	 * Stored only and never read back in this stub, while the library merges identical danmakus
	 * when this is on.
	 */
	private boolean duplicateMerging;
	private float scrollSpeedFactor = 1f;
	private float scaleTextSize = 1f;
	private BaseCacheStuffer cacheStuffer;
	private BaseCacheStuffer.Proxy cacheStufferProxy;
	private final Map<Integer, Integer> maximumLines = new HashMap<Integer, Integer>();
	/**
	 * Kept but never read here; the library uses these flags to stop danmakus of a type from
	 * overlapping.
	 */
	private final Map<Integer, Boolean> overlapping = new HashMap<Integer, Boolean>();
	private boolean specialDanmakuVisible = true;

	private DanmakuContext() {
	}

	public static DanmakuContext create() {
		return new DanmakuContext();
	}

	public DanmakuContext setDanmakuStyle(int danmakuStyle, float value) {
		style = danmakuStyle;
		styleValue = value;
		return this;
	}

	public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
		duplicateMerging = enabled;
		return this;
	}

	public DanmakuContext setScrollSpeedFactor(float factor) {
		scrollSpeedFactor = factor;
		return this;
	}

	public DanmakuContext setScaleTextSize(float scale) {
		scaleTextSize = scale;
		return this;
	}

	public DanmakuContext setCacheStuffer(BaseCacheStuffer stuffer, BaseCacheStuffer.Proxy proxy) {
		cacheStuffer = stuffer;
		cacheStufferProxy = proxy;
		return this;
	}

	public DanmakuContext setMaximumLines(Map<Integer, Integer> lines) {
		maximumLines.clear();
		if (lines != null) {
			maximumLines.putAll(lines);
		}
		return this;
	}

	public DanmakuContext preventOverlapping(Map<Integer, Boolean> pairs) {
		overlapping.clear();
		if (pairs != null) {
			overlapping.putAll(pairs);
		}
		return this;
	}

	public DanmakuContext setSpecialDanmakuVisibility(boolean visible) {
		specialDanmakuVisible = visible;
		return this;
	}

	public int getDanmakuStyle() {
		return style;
	}

	public float getStyleValue() {
		return styleValue;
	}

	public float getScrollSpeedFactor() {
		return scrollSpeedFactor;
	}

	public float getScaleTextSize() {
		return scaleTextSize;
	}

	public BaseCacheStuffer.Proxy getCacheStufferProxy() {
		return cacheStufferProxy;
	}

	/** The row limit set for a danmaku type, or 0 when none is set. */
	public int getMaximumLines(int type) {
		Integer lines = maximumLines.get(type);
		return lines == null ? 0 : lines;
	}
}
