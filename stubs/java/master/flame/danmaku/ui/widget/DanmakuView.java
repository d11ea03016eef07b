/* Stand-in for DanmakuFlameMaster's DanmakuView: holds the danmakus it is given (from the parser at prepare() and
 * from addDanmaku) and draws each one's text as plain text, scrolling right to left (or fixed at the top) from its
 * time on, in rows limited by the context's maximum lines. prepare() reports prepared() on the main thread. */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DanmakuView extends View {
	private static final long SCROLL_DURATION = 6000;
	private static final long FIXED_DURATION = 4000;
	private static final int DEFAULT_LINES = 5;

	private static class Item {
		final BaseDanmaku danmaku;
		final int row;
		boolean shown;

		Item(BaseDanmaku danmaku, int row) {
			this.danmaku = danmaku;
			this.row = row;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Item> items = new ArrayList<Item>();
	private final DanmakuTimer timer = new DanmakuTimer();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private DrawHandler.Callback callback;
	private DanmakuContext config;
	private boolean drawingCache;
	private boolean prepared;
	private boolean started;
	private boolean paused;
	private long startUptime;
	private long pauseUptime;
	private int scrollCount;
	private int fixedCount;

	public DanmakuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(DrawHandler.Callback cb) {
		callback = cb;
	}

	public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
		config = context;
		removeAll();
		IDanmakus parsed = parser == null ? null : parser.getDanmakus();
		if (parsed != null) {
			for (BaseDanmaku danmaku : parsed.getItems()) {
				addDanmaku(danmaku);
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (config == null) {
					return;
				}
				prepared = true;
				if (callback != null) {
					callback.prepared();
				}
			}
		});
	}

	/**
	 * Only stored: this stub draws every frame straight to the canvas, while the library caches
	 * each danmaku as a bitmap when this is on.
	 */
	public void enableDanmakuDrawingCache(boolean enable) {
		drawingCache = enable;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPaused() {
		return paused;
	}

	public void start() {
		started = true;
		paused = false;
		startUptime = SystemClock.uptimeMillis();
		invalidate();
	}

	public void pause() {
		if (started && !paused) {
			paused = true;
			pauseUptime = SystemClock.uptimeMillis();
		}
	}

	public void resume() {
		if (!started) {
			start();
		} else if (paused) {
			startUptime += SystemClock.uptimeMillis() - pauseUptime;
			paused = false;
			invalidate();
		}
	}

	public void release() {
		handler.removeCallbacksAndMessages(null);
		removeAll();
		prepared = false;
		started = false;
		paused = false;
		callback = null;
		config = null;
	}

	/**
	 * The argument is ignored and every held danmaku is dropped, whereas in the library passing
	 * false leaves those already on screen.
	 */
	public void removeAllDanmakus(boolean isClearDanmakusOnScreen) {
		removeAll();
		invalidate();
	}

	public void clearDanmakusOnScreen() {
		long now = getCurrentTime();
		Iterator<Item> it = items.iterator();
		while (it.hasNext()) {
			Item item = it.next();
			if (item.danmaku.getTime() <= now) {
				it.remove();
				released(item.danmaku);
			}
		}
		invalidate();
	}

	public void addDanmaku(BaseDanmaku danmaku) {
		if (danmaku == null) {
			return;
		}
		// Rows are dealt out in turn for each kind without any overlap check, unlike the library,
		// which places each danmaku where it fits.
		int row;
		if (danmaku.getType() == BaseDanmaku.TYPE_FIX_TOP) {
			row = fixedCount++ % lines(danmaku.getType());
		} else {
			row = scrollCount++ % lines(danmaku.getType());
		}
		items.add(new Item(danmaku, row));
		BaseCacheStuffer.Proxy proxy = config == null ? null : config.getCacheStufferProxy();
		if (proxy != null) {
			proxy.prepareDrawing(danmaku, false);
		}
		invalidate();
	}

	public long getCurrentTime() {
		if (!started) {
			return 0;
		}
		return (paused ? pauseUptime : SystemClock.uptimeMillis()) - startUptime;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!started) {
			return;
		}
		long now = getCurrentTime();
		timer.currMillisecond = now;
		if (callback != null) {
			callback.updateTimer(timer);
		}
		float scale = config == null ? 1f : config.getScaleTextSize();
		float speed = config == null ? 1f : Math.max(0.1f, config.getScrollSpeedFactor());
		boolean stroke = config != null && config.getDanmakuStyle() == IDisplayer.DANMAKU_STYLE_STROKEN;
		int width = getWidth();
		Iterator<Item> it = items.iterator();
		while (it.hasNext()) {
			Item item = it.next();
			BaseDanmaku danmaku = item.danmaku;
			long elapsed = now - danmaku.getTime();
			if (elapsed < 0) {
				continue;
			}
			boolean scroll = danmaku.getType() != BaseDanmaku.TYPE_FIX_TOP;
			long duration = scroll ? (long) (SCROLL_DURATION / speed) : FIXED_DURATION;
			if (elapsed > duration) {
				it.remove();
				released(danmaku);
				continue;
			}
			String text = danmaku.text == null ? "" : danmaku.text.toString();
			paint.setTextSize((danmaku.textSize > 0 ? danmaku.textSize : 25f) * scale);
			float textWidth = paint.measureText(text);
			float y = item.row * paint.getFontSpacing() - paint.ascent();
			float x = scroll ? width - (width + textWidth) * elapsed / duration : (width - textWidth) / 2;
			if (stroke) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(config.getStyleValue());
				paint.setColor(danmaku.textShadowColor);
				canvas.drawText(text, x, y, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(danmaku.textColor);
			canvas.drawText(text, x, y, paint);
			if (!item.shown) {
				item.shown = true;
				if (callback != null) {
					callback.danmakuShown(danmaku);
				}
			}
		}
		if (!paused && !items.isEmpty()) {
			postInvalidateOnAnimation();
		}
	}

	private int lines(int type) {
		int lines = config == null ? 0 : config.getMaximumLines(type);
		// With no limit set, this stub cycles through 5 rows, while the library with no limit uses
		// as many rows as the view has room for.
		return lines > 0 ? lines : DEFAULT_LINES;
	}

	private void removeAll() {
		for (Item item : items) {
			released(item.danmaku);
		}
		items.clear();
	}

	private void released(BaseDanmaku danmaku) {
		BaseCacheStuffer.Proxy proxy = config == null ? null : config.getCacheStufferProxy();
		if (proxy != null) {
			proxy.releaseResource(danmaku);
		}
	}
}
