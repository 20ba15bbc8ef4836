/*
 * ListView whose layout pass lets no IllegalStateException reach its caller.
 */
package jp.alvetor.gifplayer.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListView2 extends ListView {
	public ListView2(Context context) {
		this(context, null);
	}

	public ListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void layoutChildren() {
		try {
			// If the base layout throws IllegalStateException, that layout pass simply ends there.
			super.layoutChildren();
		}
		catch (IllegalStateException ex) { } // IllegalStateExceptionは無視する。
	}
}
