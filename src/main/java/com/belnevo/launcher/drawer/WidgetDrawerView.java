/*
 * Runs a swipe drawer that lists widgets through a FragmentWidgetHeadersSections fragment and adds
 * a fast scroller beside the list. getCheckFragment finds the fragment lazily, and every fragment
 * call is guarded by it. setContent inflates the layout and finds the scroller; setScrollerVisible
 * and setIndexLabels re-post themselves until that has happened. Touches that start inside the
 * scroller strip go to the scroller and pause the activity's blur until the list stops scrolling,
 * while other touches go to the swipe drawer. Open and close callbacks switch the activity
 * overlays and prepare or release the fragment.
 */
package com.belnevo.launcher.drawer;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.github.mmin18.widget.RealtimeBlurView;
import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.ResourceHelper;

import java.util.ArrayList;

public class WidgetDrawerView extends SwipeDrawer {
	FastScroller scroller;
	ProgressBar progressBar;
	/**
	 * The adapter position for each fast-scroller label, indexed by label; it is set together with
	 * the labels in setIndexLabels.
	 */
	ArrayList<Integer> indexes;
	private Handler handler;
	private int progressBarId = ResourceHelper.getViewId("pbProgressBar");
	/**
	 * True from an ACTION_DOWN inside the scroller strip until ACTION_UP or ACTION_CANCEL, so
	 * moves that leave the strip still reach the scroller.
	 */
	private boolean touchActive = false;
	/**
	 * Editor state recorded when the drawer opened, so onDrawerClosed restores the matching
	 * overlay even if the editor mode changed in the meantime.
	 */
	private boolean tableEditorMode = false;

	public WidgetDrawerView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		progressBar = (ProgressBar) findViewById(progressBarId);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Until setContent has set scroller, the call is re-posted to this view's queue and retried.
	 */
	public void setScrollerVisible(final boolean visible) {
		if (scroller == null) {
			post(new Runnable() {
				@Override
				public void run() {
					setScrollerVisible(visible);
				}
			});
		} else {
			if (visible) {
				scroller.setVisibility(View.VISIBLE);
				updateHighlight();
			} else
				scroller.setVisibility(View.GONE);
		}
	}

	public void snapDrawer() {
		if (getCheckFragment()) {
			fragment.refresh();
		}
	}

	@Override
	protected boolean getCheckFragment() {
		// Any exception from the lookup is swallowed, leaving fragment null so callers skip their
		// work; the lookup runs again on the next call.
		if (fragment == null) {
			try {
				fragment = (FragmentWidgetHeadersSections) activity.f().a(ResourceHelper.getViewId("fWidgetDrawer"));
			} catch (Exception ex) {
			}
		}
		return fragment != null;
	}

	public void isNearlyOpen() {
		if (getCheckFragment()) {
			((FragmentWidgetHeadersSections) fragment).refreshAdapter(true);
		}
	}

	@Override
	public void setContent(int layout) {
		// Every FragmentWidgetHeadersSections already known to the activity's fragment manager is refreshed and handed
		// back before the layout is inflated again.
		for (Fragment f : activity.f().d()) {
			if (f instanceof FragmentWidgetHeadersSections) {
				Logger.debug("WidgetFragmentCreation", "Found fragment, cleaning up");
				((FragmentWidgetHeadersSections) f).refresh();
				activity.f().a().a(f).b();
			}
		}
		LayoutInflater.from(getContext()).inflate(layout, this);
		scroller = (FastScroller) findViewById(ResourceHelper.getViewId("fsFastScroller"));
		// Deferred with post so the recycler height is read later rather than during inflation;
		// the nav bar height is subtracted from it.
		scroller.post(new Runnable() {

			@Override
			public void run() {
				if (getCheckFragment() && fragment instanceof FragmentWidgetHeadersSections)
					scroller.setHeight(((FragmentWidgetHeadersSections) fragment).getRecyclerHeight() - LauncherDefaults.navBarHeight);

			}
		});
		scroller.setIvScrollerBg((ImageView) findViewById(ResourceHelper.getViewId("ivScrollerBg")));

	}

	public void setIndexLabels(final ArrayList<String> labels, final ArrayList<Integer> indexes) {
		if (scroller == null) {
			post(new Runnable() {
				@Override
				public void run() {
					setIndexLabels(labels, indexes);
				}
			});
		} else {
			this.indexes = indexes;
			scroller.setLetterList(labels);
			scroller.setOnIndexSelectedListener(new FastScroller.IndexListener() {
				@Override
				public void onIndexChanged(int pos) {
					if (getCheckFragment() && fragment instanceof FragmentWidgetHeadersSections)
						((FragmentWidgetHeadersSections) fragment).scrollToPosition(WidgetDrawerView.this.indexes.get(pos));
				}

				@Override
				public void onSelectionReleased() {
					scrollList(0);
				}
			});
		}
	}

	/**
	 * Turns the fragment's highlighted adapter positions into label indices and drops positions
	 * that start no label: with indexes [0,5,12] and highlights [5,12,7], the scroller gets [1,2].
	 * Does nothing while the scroller reports itself highlighted or before any labels exist.
	 */
	public void updateHighlight() {
		if (scroller.isHighlighted())
			return;
		if (getCheckFragment() && fragment instanceof FragmentWidgetHeadersSections && indexes != null && indexes.size() > 0) {
			ArrayList<Integer> highlights = ((FragmentWidgetHeadersSections) fragment).getFastHighlightIndexes();
			ArrayList<Integer> filtered = new ArrayList<Integer>();
			for (int idx = 0; idx < highlights.size(); idx++) {
				if (indexes.contains(highlights.get(idx))) {
					filtered.add(indexes.indexOf(highlights.get(idx)));
				}
			}
			scroller.setHighlightedIdxs(filtered);
			scroller.setHeight(((FragmentWidgetHeadersSections) fragment).getRecyclerHeight() - LauncherDefaults.navBarHeight);
		}
	}

	@Override
	protected boolean handleTouch(View v, MotionEvent event) {
		boolean out;
		// The scroller takes the event when the drawer is open and not resized, and either a
		// scroller gesture is already active or this is an ACTION_DOWN inside getFastScrollerRect.
		// Raw Y is passed through GraphicsUtils.adjustForStatusBar before the hit test.
		if (isOpened() && !isResized() && (touchActive || ((getFastScrollerRect().contains((int) event.getRawX(), (int) GraphicsUtils.adjustForStatusBar(event.getRawY()))) && event.getAction() == MotionEvent.ACTION_DOWN))) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchActive = true;
				activity.setBlurActive(false, (RealtimeBlurView) null);
			}
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				touchActive = false;
				// Each release creates a new Handler, and every polling runnable compares its
				// saved handler with the current field, so runnables from older releases stop. The
				// check starts after 150 ms and repeats every 50 ms until the scroll offset stops
				// changing, then blur is turned back on.
				handler = new Handler(Looper.getMainLooper());
				// Re-enable blur once the list has stopped scrolling
				handler.postDelayed(new Runnable() {
					int lastOffset = ((FragmentWidgetHeadersSections) fragment).getScrollOffset();
					Handler h = handler;

					@Override
					public void run() {
						if (h == handler) {
							if (lastOffset == ((FragmentWidgetHeadersSections) fragment).getScrollOffset()) {
								activity.setBlurActive(true, (RealtimeBlurView) null);
							} else {
								lastOffset = ((FragmentWidgetHeadersSections) fragment).getScrollOffset();
								handler.postDelayed(this, 50);
							}
						}
					}
				}, 150);
			}
			out = scroller.onTouch(v, event);
		} else {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				touchActive = false;
			out = super.handleTouch(v, event);
		}
		return out;
	}

	/**
	 * A strip as tall as the scroller and app_drawer_scroller_touch_width wide, ending at the
	 * scroller's right edge. It is empty when the scroller is missing or not visible, so no touch
	 * falls inside it.
	 */
	public Rect getFastScrollerRect() {
		Rect out = new Rect(0, 0, 0, 0);
		if (scroller != null && scroller.getVisibility() == View.VISIBLE) {
			out.top = scroller.getTop();
			out.bottom = scroller.getBottom();
			out.right = scroller.getRight();
			out.left = (int) (out.right - getResources().getDimension(ResourceHelper.getDimenId("app_drawer_scroller_touch_width")));
		}
		return out;
	}

	@Override
	public void scrollList(int pos) {
		super.scrollList(pos);
		updateHighlight();
	}

	@Override
	protected void onDrawerOpened() {
		if (activity.getTableEditor().getEditorMode() == 0) {
			tableEditorMode = false;
			activity.getCommonOverlay().setPresetWidgets(getContext());
			activity.getCommonOverlay().invalidate();
		} else {
			tableEditorMode = true;
			activity.getTableEditorOverlay().setPresetWidgets(getContext());
			activity.getTableEditorOverlay().invalidate();
		}
	}

	public void onDrawerShown() {
		if (getCheckFragment() && fragment instanceof FragmentWidgetHeadersSections)
			((FragmentWidgetHeadersSections) fragment).expandAll();
	}

	public void onDrawerHidden() {
		if (getCheckFragment() && fragment instanceof FragmentWidgetHeadersSections)
			((FragmentWidgetHeadersSections) fragment).collapseAll();
	}

	@Override
	protected void onDrawerClosed() {
		if (!tableEditorMode) {
			activity.getCommonOverlay().setPresetCommon(getContext());
			activity.getCommonOverlay().invalidate();
		} else {
			activity.getTableEditorOverlay().setPresetTableEditor(getContext());
			activity.getTableEditorOverlay().invalidate();
		}
	}

	public void onDrawerRefreshed() {
		if (getCheckFragment() && fragment instanceof FragmentWidgetHeadersSections)
			((FragmentWidgetHeadersSections) fragment).showSortDialog();

	}

	/**
	 * The fragment's dialog is dismissed before the close animation. When the animation ends, the
	 * fragment's resources are released and its adapter is reset before the caller's onFinish
	 * runs.
	 */
	@Override
	public void animateClose(final Runnable onFinish, boolean lockInput) {
		if (getCheckFragment() && fragment instanceof FragmentWidgetHeadersSections)
			((FragmentWidgetHeadersSections) fragment).dismissDialog();
		super.animateClose(new Runnable() {
			@Override
			public void run() {
				if (getCheckFragment())
					((FragmentWidgetHeadersSections) fragment).releaseResources();
				if (getCheckFragment())
					((FragmentWidgetHeadersSections) fragment).resetAdapter();
				if (onFinish != null)
					onFinish.run();
			}
		}, lockInput);

	}

	/**
	 * wasOpened is read before the animation, so image loading is paused only when the drawer was
	 * closed before this call; the progress bar is hidden once an open finishes.
	 */
	@Override
	public void animateOpen(final Runnable onFinish, boolean lockInput, Interpolator interpolator) {
		final boolean wasOpened = isOpened();
		super.animateOpen(new Runnable() {
			@Override
			public void run() {
				if (getCheckFragment() && !wasOpened)
					((FragmentWidgetHeadersSections) fragment).pauseImageLoading();
				if (onFinish != null)
					onFinish.run();
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
			}
		}, lockInput, interpolator);
	}

	@Override
	public void setDrawerWidth(int width) {
		super.setDrawerWidth(width);
	}
}
