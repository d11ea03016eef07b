/* Stand-in for ms-square's ExpandableTextView: a vertical layout with the text and a toggle under it. The text shows
 * at most COLLAPSED_LINES lines until the view or the toggle is tapped, which expands it; another tap collapses it.
 * The toggle only shows when the text is longer than that. Children with the ids expandable_text (a TextView) and
 * expand_collapse are used when the layout has them; otherwise both are made here. */
package com.ms.square.android.expandabletextview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
	private static final int COLLAPSED_LINES = 4;

	private TextView textView;
	private View toggleView;
	private boolean expanded;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findViews();
	}

	public void setText(CharSequence text) {
		findViews();
		expanded = false;
		textView.setText(text);
		applyState();
		toggleView.setVisibility(GONE);
		textView.post(new Runnable() {
			@Override
			public void run() {
				int lines = textView.getLayout() == null ? 0 : textView.getLayout().getLineCount();
				toggleView.setVisibility(expanded || lines > COLLAPSED_LINES ? VISIBLE : GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		expanded = !expanded;
		applyState();
	}

	private void applyState() {
		textView.setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
		if (toggleView instanceof TextView) {
			((TextView) toggleView).setText(expanded ? "收起" : "展开");
		}
	}

	private void findViews() {
		if (textView != null) {
			return;
		}
		View text = findViewById(idNamed("expandable_text"));
		View toggle = findViewById(idNamed("expand_collapse"));
		if (text instanceof TextView) {
			textView = (TextView) text;
		} else {
			textView = new TextView(getContext());
			addView(textView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		if (toggle != null) {
			toggleView = toggle;
		} else {
			TextView label = new TextView(getContext());
			label.setTextColor(Color.GRAY);
			label.setGravity(Gravity.END);
			addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			toggleView = label;
		}
		toggleView.setVisibility(GONE);
		textView.setOnClickListener(this);
		toggleView.setOnClickListener(this);
		setOnClickListener(this);
		applyState();
	}

	private int idNamed(String name) {
		int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
		return id == 0 ? NO_ID : id;
	}
}
