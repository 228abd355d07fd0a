/*
 * Stand-in for android.support.v7.widget.RecyclerView (recyclerview-v7 27.1.x), written from the
 * launcher's callers. A ViewGroup that lists its adapter's item views as a vertical grid: the
 * layout manager gives the span count and the span of each position, rows are filled left to
 * right, only the visible rows are bound and attached (as direct children, in adapter order),
 * and detached holders are kept for reuse by view type. It scrolls by pixels (scrollBy, touch
 * drag and fling), to a position (a(int)), smoothly to a position (c(int)), finds the child under
 * a point and a child's adapter position. Nested types: ViewHolder and its shrunk name w,
 * Adapter, LayoutManager, LayoutParams, ItemAnimator, SmoothScroller.
 * Shrunk member names used by the code: a(int) scrollToPosition, c(int) smoothScrollToPosition,
 * a(float, float) findChildViewUnder, f(View) getChildAdapterPosition.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerView extends ViewGroup {

    private Adapter adapter;
    private LayoutManager layoutManager;
    private ItemAnimator itemAnimator;
    private boolean hasFixedSize;

    // Holders whose views are children now, in child order (ascending adapter positions).
    private final ArrayList<ViewHolder> attached = new ArrayList<ViewHolder>();
    // Detached holders kept for reuse, by view type.
    private final SparseArray<ArrayList<ViewHolder>> pool = new SparseArray<ArrayList<ViewHolder>>();

    // Scroll state: the first position of the top row, and that row's top below the top padding.
    private int anchorPosition;
    private int anchorOffset;
    private int pendingScrollPosition = -1;
    private boolean passNeeded = true;
    private boolean inPass;

    // Rows: the first position of each row, and the span and column of each position.
    private int[] rowStarts = new int[0];
    private int rowCount;
    private int[] spans = new int[0];
    private int[] columns = new int[0];
    private int rowSpanCount = 1;
    private boolean rowsDirty = true;

    // Result of the last pass, for the scroll bars.
    private int firstRow = -1;
    private int firstRowTop;
    private int laidRows;
    private int laidRowsHeight;

    // Touch and fling.
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private int activePointerId = -1;
    private float downY;
    private float lastTouchY;
    private boolean dragging;
    private final OverScroller flingScroller;
    private int flingLastY;
    private SmoothScroller smoothScroller;

    private final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            if (flingScroller.computeScrollOffset()) {
                int y = flingScroller.getCurrY();
                int dy = y - flingLastY;
                flingLastY = y;
                if (dy != 0 && scrollVertically(dy) != dy) {
                    // An end of the list was reached.
                    flingScroller.abortAnimation();
                    return;
                }
                if (!flingScroller.isFinished()) postOnAnimation(this);
            }
        }
    };

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (passNeeded) {
                layoutPass(0);
                invalidate();
            }
        }
    };

    // A child asked for a new layout during a pass (binds change views): one more layout
    // follows, but not after a pass that was itself such a follow-up.
    private boolean layoutRequestedInPass;
    private boolean followUpPass;
    private final Runnable relayoutRunnable = new Runnable() {
        @Override
        public void run() {
            followUpPass = true;
            requestLayout();
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        flingScroller = new OverScroller(context);
        // Scroll bars are drawn by View.draw, which a ViewGroup skips by default. Their drawable
        // is made now: View draws enabled non-fading scroll bars without making it.
        setWillNotDraw(false);
        setScrollbarFadingEnabled(true);
        awakenScrollBars(0, false);
    }

    // ---------------------------------------------------------------------------------------
    // Setup

    public void setLayoutManager(LayoutManager manager) {
        stopScroll();
        if (layoutManager != null) layoutManager.rv = null;
        recycleAllViews(false);
        layoutManager = manager;
        if (manager != null) {
            // Unlike the library, which throws IllegalArgumentException for a layout manager
            // already attached to another RecyclerView, this takes the manager over and leaves the
            // other list without one.
            if (manager.rv != null && manager.rv != this) manager.rv.setLayoutManager(null);
            manager.rv = this;
        }
        // A new layout manager starts at the top.
        anchorPosition = 0;
        anchorOffset = 0;
        rowsDirty = true;
        passNeeded = true;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter newAdapter) {
        stopScroll();
        if (adapter != null) adapter.observers.remove(this);
        recycleAllViews(false);
        // Holders of the old adapter must not be bound by the new one.
        pool.clear();
        adapter = newAdapter;
        if (adapter != null) adapter.observers.add(this);
        anchorPosition = 0;
        anchorOffset = 0;
        pendingScrollPosition = -1;
        rowsDirty = true;
        passNeeded = true;
        requestLayout();
    }

    /**
     * With a fixed size, adapter changes lay the children out again in place instead of asking
     * the parents for a new layout.
     */
    public void setHasFixedSize(boolean fixedSize) {
        hasFixedSize = fixedSize;
    }

    /**
     * Items are never animated here; the animator is only kept.
     */
    public void setItemAnimator(ItemAnimator animator) {
        // The library, by contrast, installs a DefaultItemAnimator by default and runs whatever
        // animator is set here.
        itemAnimator = animator;
    }

    // ---------------------------------------------------------------------------------------
    // Scrolling

    /**
     * scrollToPosition: a target that is fully shown stays where it is, one cut by an edge is
     * aligned to that edge, and one not shown is aligned to the top when it comes before the
     * first shown child (or when nothing is shown) and to the bottom otherwise.
     */
    public void a(int position) {
        if (position < 0) return;
        stopScroll();
        pendingScrollPosition = position;
        passNeeded = true;
        requestLayout();
    }

    /**
     * smoothScrollToPosition, with the scroller the layout manager makes.
     */
    public void c(int position) {
        if (adapter == null || layoutManager == null) return;
        int count = adapter.a();
        if (count == 0) return;
        if (position < 0) position = 0;
        if (position >= count) position = count - 1;
        stopScroll();
        if (!hasSize()) {
            // Nothing to animate yet: the first layout starts with the target at the top.
            anchorPosition = position;
            anchorOffset = 0;
            pendingScrollPosition = -1;
            passNeeded = true;
            requestLayout();
            return;
        }
        smoothScroller = layoutManager.createSmoothScroller(getContext());
        smoothScroller.start(this, position);
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollVertically(y);
    }

    /**
     * Applies pending adapter changes and a pending scroll position, then moves the content up
     * by dy pixels (down for negative dy), clamped at both ends. Returns the distance moved.
     */
    int scrollVertically(int dy) {
        if (adapter == null || layoutManager == null) return 0;
        if (passNeeded || pendingScrollPosition >= 0) layoutPass(0);
        if (dy == 0) return 0;
        int consumed = layoutPass(dy);
        if (consumed != 0) awakenScrollBars();
        invalidate();
        return consumed;
    }

    private void stopScroll() {
        if (!flingScroller.isFinished()) flingScroller.abortAnimation();
        removeCallbacks(flingRunnable);
        if (smoothScroller != null) {
            smoothScroller.stop();
            smoothScroller = null;
        }
    }

    private boolean isScrolling() {
        return !flingScroller.isFinished() || (smoothScroller != null && smoothScroller.running);
    }

    private void fling(int velocityY) {
        flingLastY = 0;
        flingScroller.fling(0, 0, 0, velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        postOnAnimation(flingRunnable);
    }

    // ---------------------------------------------------------------------------------------
    // Queries

    /**
     * findChildViewUnder: the topmost child whose (translated) bounds hold the point, or null.
     */
    public View a(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float tx = child.getTranslationX();
            float ty = child.getTranslationY();
            if (x >= child.getLeft() + tx && x <= child.getRight() + tx
                    && y >= child.getTop() + ty && y <= child.getBottom() + ty) {
                return child;
            }
        }
        return null;
    }

    /**
     * getChildAdapterPosition: -1 for null, for a view that is not an item view of this list,
     * and for an item that has been removed.
     */
    public int f(View child) {
        // A view whose parent is some other ViewGroup gives -1 here, where the library throws
        // IllegalArgumentException because it is not a direct child.
        if (child == null) return -1;
        for (int i = 0; i < attached.size(); i++) {
            ViewHolder holder = attached.get(i);
            if (holder.a_4 == child) return holder.mRemoved ? -1 : holder.mPosition;
        }
        return -1;
    }

    int firstVisiblePosition() {
        for (int i = 0; i < attached.size(); i++) {
            if (!attached.get(i).mRemoved) return attached.get(i).mPosition;
        }
        return -1;
    }

    int lastVisiblePosition() {
        for (int i = attached.size() - 1; i >= 0; i--) {
            if (!attached.get(i).mRemoved) return attached.get(i).mPosition;
        }
        return -1;
    }

    View findViewByPosition(int position) {
        if (position < 0) return null;
        for (int i = 0; i < attached.size(); i++) {
            ViewHolder holder = attached.get(i);
            if (!holder.mRemoved && holder.mPosition == position) return holder.a_4;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Adapter changes (called by Adapter)

    void onItemRangeInserted(int start, int count) {
        if (count <= 0) return;
        for (int i = 0; i < attached.size(); i++) {
            ViewHolder holder = attached.get(i);
            if (!holder.mRemoved && holder.mPosition >= start) holder.mPosition += count;
        }
        if (adapter.a() - count <= 0) {
            anchorPosition = 0;
            anchorOffset = 0;
        } else if (!attached.isEmpty() && start <= anchorPosition) {
            // Items inserted above the top row go above it: the shown content stays.
            anchorPosition += count;
        }
        dataChanged();
    }

    void onItemRangeRemoved(int start, int count) {
        if (count <= 0) return;
        int end = start + count;
        ViewHolder survivor = null;
        for (int i = 0; i < attached.size(); i++) {
            ViewHolder holder = attached.get(i);
            if (holder.mRemoved) continue;
            if (holder.mPosition >= start && holder.mPosition < end) {
                holder.mRemoved = true;
                holder.mPosition = -1;
                continue;
            }
            if (holder.mPosition >= end) holder.mPosition -= count;
            if (survivor == null && holder.a_4.getBottom() > getPaddingTop()) survivor = holder;
        }
        if (anchorPosition >= end) {
            anchorPosition -= count;
        } else if (anchorPosition >= start) {
            // The top row went away: the first shown item that stays keeps its place, and
            // without one the list starts at the top.
            if (attached.isEmpty()) {
                anchorPosition = start;
            } else if (survivor != null) {
                anchorPosition = survivor.mPosition;
                anchorOffset = survivor.a_4.getTop() - topMargin(survivor.a_4) - getPaddingTop();
            } else {
                anchorPosition = 0;
                anchorOffset = 0;
            }
        }
        if (adapter.a() == 0) {
            anchorPosition = 0;
            anchorOffset = 0;
        }
        dataChanged();
    }

    void onItemRangeChanged(int start, int count, Object payload) {
        for (int i = 0; i < attached.size(); i++) {
            ViewHolder holder = attached.get(i);
            if (holder.mRemoved || holder.mPosition < start || holder.mPosition >= start + count) continue;
            if (payload == null) holder.mFullBind = true;
            else if (!holder.mFullBind) holder.mPayloads.add(payload);
            holder.mNeedsBind = true;
        }
        dataChanged();
    }

    void onDataSetChanged() {
        for (int i = 0; i < attached.size(); i++) {
            ViewHolder holder = attached.get(i);
            if (holder.mRemoved) continue;
            holder.mNeedsBind = true;
            holder.mFullBind = true;
        }
        dataChanged();
    }

    void onLayoutManagerChanged() {
        rowsDirty = true;
        passNeeded = true;
        requestLayout();
    }

    private void dataChanged() {
        rowsDirty = true;
        passNeeded = true;
        if (hasFixedSize && isAttachedToWindow() && hasSize() && !isLayoutRequested()) {
            removeCallbacks(updateRunnable);
            post(updateRunnable);
        } else {
            requestLayout();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Measure and layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unlike the library, whose layout managers measure the items for wrap_content, this
        // ignores the content: AT_MOST or EXACTLY gives the spec size, and UNSPECIFIED gives the
        // suggested minimum.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutPass(0);
    }

    @Override
    public void requestLayout() {
        // Binding and measuring children during a pass must not start another one.
        if (inPass) {
            layoutRequestedInPass = true;
            return;
        }
        super.requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopScroll();
    }

    private boolean hasSize() {
        return getWidth() > 0 && getHeight() - getPaddingTop() - getPaddingBottom() > 0;
    }

    private static final class Row {
        int row;
        int top;
        int height;
        final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
    }

    /**
     * Lays out the rows that show, starting from the anchor row moved up by dy, and returns the
     * part of dy that was applied after clamping at the ends. Before the list has a size, dy is
     * kept in the anchor and applied by the first layout.
     */
    private int layoutPass(int dy) {
        if (adapter == null || layoutManager == null) {
            passNeeded = false;
            if (getChildCount() > 0) recycleAllViews(true);
            return 0;
        }
        if (!hasSize()) {
            anchorOffset -= dy;
            passNeeded = true;
            return dy;
        }
        passNeeded = false;
        int count = adapter.a();
        if (count == 0) {
            recycleAllViews(true);
            anchorPosition = 0;
            anchorOffset = 0;
            pendingScrollPosition = -1;
            firstRow = -1;
            laidRows = 0;
            return 0;
        }
        inPass = true;
        try {
            return fillAndPlace(count, dy);
        } finally {
            inPass = false;
            if (layoutRequestedInPass && !followUpPass) {
                removeCallbacks(relayoutRunnable);
                post(relayoutRunnable);
            }
            layoutRequestedInPass = false;
            followUpPass = false;
        }
    }

    private int fillAndPlace(int count, int dy) {
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        ensureRows(count);
        ArrayList<ViewHolder> previous = new ArrayList<ViewHolder>(attached);
        for (int i = 0; i < previous.size(); i++) previous.get(i).mInUse = false;

        if (anchorPosition < 0) anchorPosition = 0;
        if (anchorPosition >= count) anchorPosition = count - 1;
        int pivot = rowOf(anchorPosition);
        int pivotTop = top + anchorOffset;
        boolean pivotAtBottom = false;
        if (pendingScrollPosition >= 0) {
            int target = Math.min(pendingScrollPosition, count - 1);
            pendingScrollPosition = -1;
            View targetView = findViewByPosition(target);
            if (targetView != null) {
                int viewTop = targetView.getTop() - topMargin(targetView);
                int viewBottom = targetView.getBottom() + bottomMargin(targetView);
                if (viewBottom - viewTop > bottom - top || viewTop < top) {
                    pivot = rowOf(target);
                    pivotTop = top;
                } else if (viewBottom > bottom) {
                    pivot = rowOf(target);
                    pivotAtBottom = true;
                }
            } else if (attached.isEmpty() || target < attached.get(0).mPosition) {
                pivot = rowOf(target);
                pivotTop = top;
            } else {
                pivot = rowOf(target);
                pivotAtBottom = true;
            }
        }

        ArrayList<Row> rows = new ArrayList<Row>();
        Row first = layRow(pivot, previous);
        if (pivotAtBottom) pivotTop = bottom - first.height;
        first.top = pivotTop - dy;
        rows.add(first);
        fillDown(rows, top, bottom, previous);
        fillUp(rows, top, bottom, previous);

        int shift = 0;
        Row last = rows.get(rows.size() - 1);
        if (last.row == rowCount - 1 && last.top + last.height < bottom) {
            int s = bottom - (last.top + last.height);
            shiftRows(rows, s);
            shift += s;
            fillUp(rows, top, bottom, previous);
        }
        first = rows.get(0);
        if (first.row == 0 && first.top > top) {
            int s = top - first.top;
            shiftRows(rows, s);
            shift += s;
            fillDown(rows, top, bottom, previous);
        }
        while (rows.size() > 1 && rows.get(0).top + rows.get(0).height <= top) {
            recycleRow(rows.remove(0));
        }
        while (rows.size() > 1 && rows.get(rows.size() - 1).top >= bottom) {
            recycleRow(rows.remove(rows.size() - 1));
        }

        // Children: the holders of the shown rows, in adapter order.
        ArrayList<ViewHolder> next = new ArrayList<ViewHolder>();
        for (int i = 0; i < rows.size(); i++) next.addAll(rows.get(i).holders);
        for (int i = 0; i < previous.size(); i++) {
            ViewHolder holder = previous.get(i);
            if (!holder.mInUse) {
                if (holder.a_4.getParent() == this) removeViewInLayout(holder.a_4);
                toPool(holder);
            }
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            boolean used = false;
            for (int j = 0; j < next.size() && !used; j++) used = next.get(j).a_4 == child;
            if (!used) removeViewInLayout(child);
        }
        attached.clear();
        attached.addAll(next);
        for (int i = 0; i < next.size(); i++) {
            View view = next.get(i).a_4;
            if (view.getParent() == this) {
                int index = indexOfChild(view);
                if (index != i) {
                    detachViewFromParent(index);
                    attachViewToParent(view, i, view.getLayoutParams());
                }
            } else {
                if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                ViewGroup.LayoutParams params = view.getLayoutParams() == null
                        ? generateDefaultLayoutParams() : view.getLayoutParams();
                addViewInLayout(view, i, params, true);
            }
        }

        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        laidRowsHeight = 0;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            laidRowsHeight += row.height;
            for (int j = 0; j < row.holders.size(); j++) {
                ViewHolder holder = row.holders.get(j);
                View view = holder.a_4;
                int left = getPaddingLeft() + border(columns[holder.mPosition], contentWidth) + leftMargin(view);
                int viewTop = row.top + topMargin(view);
                view.layout(left, viewTop, left + view.getMeasuredWidth(), viewTop + view.getMeasuredHeight());
            }
        }
        laidRows = rows.size();
        first = rows.get(0);
        firstRow = first.row;
        firstRowTop = first.top;
        anchorPosition = rowStarts[first.row];
        anchorOffset = first.top - top;
        return dy - shift;
    }

    private void fillDown(ArrayList<Row> rows, int top, int bottom, ArrayList<ViewHolder> previous) {
        Row last = rows.get(rows.size() - 1);
        while (last.top + last.height < bottom && last.row + 1 < rowCount) {
            Row row = layRow(last.row + 1, previous);
            row.top = last.top + last.height;
            rows.add(row);
            last = row;
            while (rows.size() > 1 && rows.get(0).top + rows.get(0).height <= top) {
                recycleRow(rows.remove(0));
            }
        }
    }

    private void fillUp(ArrayList<Row> rows, int top, int bottom, ArrayList<ViewHolder> previous) {
        Row first = rows.get(0);
        while (first.top > top && first.row > 0) {
            Row row = layRow(first.row - 1, previous);
            row.top = first.top - row.height;
            rows.add(0, row);
            first = row;
            while (rows.size() > 1 && rows.get(rows.size() - 1).top >= bottom) {
                recycleRow(rows.remove(rows.size() - 1));
            }
        }
    }

    private static void shiftRows(ArrayList<Row> rows, int by) {
        for (int i = 0; i < rows.size(); i++) rows.get(i).top += by;
    }

    private void recycleRow(Row row) {
        for (int i = 0; i < row.holders.size(); i++) {
            ViewHolder holder = row.holders.get(i);
            holder.mInUse = false;
            toPool(holder);
        }
    }

    private Row layRow(int rowIndex, ArrayList<ViewHolder> previous) {
        Row row = new Row();
        row.row = rowIndex;
        int end = rowIndex + 1 < rowCount ? rowStarts[rowIndex + 1] : spans.length;
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        for (int position = rowStarts[rowIndex]; position < end; position++) {
            ViewHolder holder = obtainHolder(position, previous);
            row.holders.add(holder);
            View view = holder.a_4;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
                view.setLayoutParams(params);
            }
            int cellWidth = border(columns[position] + spans[position], contentWidth)
                    - border(columns[position], contentWidth);
            int horizontalMargins = leftMargin(view) + rightMargin(view);
            int verticalMargins = topMargin(view) + bottomMargin(view);
            int widthSpec;
            if (params.width >= 0) {
                widthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
            } else if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, cellWidth - horizontalMargins), MeasureSpec.EXACTLY);
            } else {
                widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, cellWidth - horizontalMargins), MeasureSpec.AT_MOST);
            }
            int heightSpec;
            if (params.height >= 0) {
                heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            } else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, contentHeight - verticalMargins), MeasureSpec.EXACTLY);
            } else {
                heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            view.measure(widthSpec, heightSpec);
            row.height = Math.max(row.height, view.getMeasuredHeight() + verticalMargins);
        }
        return row;
    }

    /**
     * The holder for a position: the one already showing it when its view type still fits,
     * else a detached one of that type, else a new one from the adapter. Bound when needed.
     */
    private ViewHolder obtainHolder(int position, ArrayList<ViewHolder> previous) {
        int type = adapter.b(position);
        for (int i = 0; i < previous.size(); i++) {
            ViewHolder holder = previous.get(i);
            if (holder.mInUse || holder.mRemoved || holder.mPosition != position) continue;
            if (holder.mViewType != type) break;
            if (holder.mPooled) {
                pool.get(type).remove(holder);
                holder.mPooled = false;
            }
            holder.mInUse = true;
            if (holder.mNeedsBind) bind(holder, position);
            return holder;
        }
        ViewHolder holder = null;
        ArrayList<ViewHolder> scrap = pool.get(type);
        if (scrap != null && !scrap.isEmpty()) {
            holder = scrap.remove(scrap.size() - 1);
            holder.mPooled = false;
        }
        if (holder == null) {
            holder = adapter.onCreateViewHolder(this, type);
            holder.mViewType = type;
        }
        holder.mInUse = true;
        holder.mRemoved = false;
        holder.mFullBind = true;
        bind(holder, position);
        return holder;
    }

    @SuppressWarnings("unchecked")
    private void bind(ViewHolder holder, int position) {
        holder.mPosition = position;
        holder.mRemoved = false;
        List<Object> payloads = holder.mFullBind ? Collections.emptyList()
                : new ArrayList<Object>(holder.mPayloads);
        holder.mPayloads.clear();
        holder.mFullBind = false;
        holder.mNeedsBind = false;
        adapter.onBindViewHolder(holder, position, payloads);
    }

    /**
     * The pool has no per-type cap and no recycle callback. The library keeps at most five
     * scrapped holders per type by default, calls Adapter.onViewRecycled, and keeps a small cache
     * of views reused without a new bind. Here every holder taken back from the pool is bound
     * again, because mNeedsBind is set.
     */
    private void toPool(ViewHolder holder) {
        if (holder.mPooled) return;
        holder.mPooled = true;
        holder.mNeedsBind = true;
        holder.mPayloads.clear();
        ArrayList<ViewHolder> scrap = pool.get(holder.mViewType);
        if (scrap == null) {
            scrap = new ArrayList<ViewHolder>();
            pool.put(holder.mViewType, scrap);
        }
        scrap.add(holder);
    }

    private void recycleAllViews(boolean inLayout) {
        for (int i = 0; i < attached.size(); i++) {
            attached.get(i).mInUse = false;
            toPool(attached.get(i));
        }
        attached.clear();
        if (inLayout) removeAllViewsInLayout();
        else removeAllViews();
    }

    private void ensureRows(int count) {
        int spanCount = Math.max(1, layoutManager.spanCount());
        if (!rowsDirty && spans.length == count && spanCount == rowSpanCount) return;
        spans = new int[count];
        columns = new int[count];
        int[] starts = new int[count];
        int rows = 0;
        int used = spanCount;
        for (int position = 0; position < count; position++) {
            int span = layoutManager.spanSize(position);
            if (span < 1) span = 1;
            if (span > spanCount) span = spanCount;
            if (used + span > spanCount) {
                starts[rows++] = position;
                used = 0;
            }
            spans[position] = span;
            columns[position] = used;
            used += span;
        }
        rowStarts = starts;
        rowCount = rows;
        rowSpanCount = spanCount;
        rowsDirty = false;
    }

    private int rowOf(int position) {
        int low = 0;
        int high = rowCount - 1;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (rowStarts[mid] <= position) low = mid;
            else high = mid - 1;
        }
        return low;
    }

    /** Left edge of a column inside the content, spreading the rest of the division. */
    private int border(int column, int contentWidth) {
        return column * contentWidth / rowSpanCount;
    }

    private static int leftMargin(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof MarginLayoutParams ? ((MarginLayoutParams) params).leftMargin : 0;
    }

    private static int rightMargin(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof MarginLayoutParams ? ((MarginLayoutParams) params).rightMargin : 0;
    }

    private static int topMargin(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof MarginLayoutParams ? ((MarginLayoutParams) params).topMargin : 0;
    }

    private static int bottomMargin(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof MarginLayoutParams ? ((MarginLayoutParams) params).bottomMargin : 0;
    }

    // ---------------------------------------------------------------------------------------
    // Layout params

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) return new LayoutParams((MarginLayoutParams) p);
        return new LayoutParams(p);
    }

    // ---------------------------------------------------------------------------------------
    // Scroll bars (estimates from the rows laid out last)

    @Override
    protected int computeVerticalScrollExtent() {
        return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
    }

    @Override
    protected int computeVerticalScrollRange() {
        if (laidRows == 0 || firstRow < 0) return computeVerticalScrollExtent();
        float rowHeight = laidRowsHeight / (float) laidRows;
        return Math.max(computeVerticalScrollExtent(), (int) (rowHeight * rowCount));
    }

    @Override
    protected int computeVerticalScrollOffset() {
        if (laidRows == 0 || firstRow < 0) return 0;
        float rowHeight = laidRowsHeight / (float) laidRows;
        return Math.max(0, (int) (rowHeight * firstRow) + getPaddingTop() - firstRowTop);
    }

    // ---------------------------------------------------------------------------------------
    // Touch: drag to scroll, fling on release

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Nested scrolling is not dispatched: the library offers drags and flings to
        // nested-scrolling parents first, while this stub only asks its parent not to intercept.
        if (adapter == null || layoutManager == null) return false;
        trackVelocity(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = e.getPointerId(0);
                downY = lastTouchY = e.getY();
                // A touch on a moving list stops it and takes the gesture at once.
                dragging = isScrolling();
                stopScroll();
                if (dragging) disallowParentIntercept();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = e.findPointerIndex(activePointerId);
                if (index < 0) break;
                float y = e.getY(index);
                startDragPastSlop(y);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(e);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetTouch();
                break;
            default:
                break;
        }
        return dragging;
    }

    /** A finger that moved past the touch slop starts a drag, which the parents may not take. */
    private void startDragPastSlop(float y) {
        if (!dragging && Math.abs(y - downY) > touchSlop) {
            dragging = true;
            lastTouchY = y;
            disallowParentIntercept();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (adapter == null || layoutManager == null) return false;
        trackVelocity(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = e.getPointerId(0);
                downY = lastTouchY = e.getY();
                stopScroll();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = e.getActionIndex();
                activePointerId = e.getPointerId(index);
                downY = lastTouchY = e.getY(index);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = e.findPointerIndex(activePointerId);
                if (index < 0) break;
                float y = e.getY(index);
                startDragPastSlop(y);
                if (dragging) {
                    int dy = Math.round(lastTouchY - y);
                    if (dy != 0) {
                        scrollVertically(dy);
                        lastTouchY -= dy;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(e);
                break;
            case MotionEvent.ACTION_UP:
                if (dragging && velocityTracker != null) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocityY = -velocityTracker.getYVelocity(activePointerId);
                    if (Math.abs(velocityY) >= minFlingVelocity) fling((int) velocityY);
                }
                resetTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                resetTouch();
                break;
            default:
                break;
        }
        return true;
    }

    private void trackVelocity(MotionEvent e) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) velocityTracker.clear();
        velocityTracker.addMovement(e);
    }

    private void onPointerUp(MotionEvent e) {
        int index = e.getActionIndex();
        if (e.getPointerId(index) == activePointerId) {
            int newIndex = index == 0 ? 1 : 0;
            activePointerId = e.getPointerId(newIndex);
            downY = lastTouchY = e.getY(newIndex);
        }
    }

    private void disallowParentIntercept() {
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void resetTouch() {
        dragging = false;
        activePointerId = -1;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Nested types

    /**
     * ViewHolder: an item view and the list's bookkeeping for it. The field a_4 is itemView.
     */
    public static abstract class ViewHolder {
        public final View a_4;
        int mPosition = -1;
        int mViewType;
        boolean mRemoved;
        boolean mInUse;
        boolean mPooled;
        boolean mNeedsBind = true;
        boolean mFullBind = true;
        final ArrayList<Object> mPayloads = new ArrayList<Object>();

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            a_4 = itemView;
        }
    }

    /**
     * The shrunk name of ViewHolder that the item classes use; every holder extends it.
     */
    public static abstract class w extends ViewHolder {
        public w(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adapter: item count a(), view type b(int), holder creation and binding, and the change
     * notifications f() (data set changed) and a(int, Object) (item changed with a payload).
     */
    public static abstract class Adapter<VH extends ViewHolder> {
        final ArrayList<RecyclerView> observers = new ArrayList<RecyclerView>();

        public abstract int a();

        public int b(int position) {
            return 0;
        }

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        /**
         * This is abstract here, so every adapter must implement the payload form. In the library
         * the two-argument onBindViewHolder is the abstract one, and this form forwards to it by
         * default.
         */
        public abstract void onBindViewHolder(VH holder, int position, List<Object> payloads);

        public void f() {
            for (int i = 0; i < observers.size(); i++) observers.get(i).onDataSetChanged();
        }

        public void a(int position, Object payload) {
            for (int i = 0; i < observers.size(); i++) observers.get(i).onItemRangeChanged(position, 1, payload);
        }

        public final void notifyItemRangeInserted(int start, int count) {
            for (int i = 0; i < observers.size(); i++) observers.get(i).onItemRangeInserted(start, count);
        }

        public final void notifyItemRangeRemoved(int start, int count) {
            for (int i = 0; i < observers.size(); i++) observers.get(i).onItemRangeRemoved(start, count);
        }
    }

    /**
     * LayoutManager: gives the list its span count and the span of each position, finds the
     * view of a position (c(int), null when not laid out) and makes the smooth scroller.
     */
    public static abstract class LayoutManager {
        RecyclerView rv;

        int spanCount() {
            return 1;
        }

        int spanSize(int position) {
            return 1;
        }

        protected SmoothScroller createSmoothScroller(Context context) {
            return new SmoothScroller(context);
        }

        public View c(int position) {
            return rv == null ? null : rv.findViewByPosition(position);
        }

        void onLayoutParametersChanged() {
            if (rv != null) rv.onLayoutManagerChanged();
        }
    }

    /**
     * Smooth scroll to a position: moves toward it at calculateSpeedPerPixel ms per pixel until
     * its view shows, then eases it to its place: the top edge when snapToStart(), else the
     * nearest edge (no move when fully shown).
     */
    public static class SmoothScroller implements Runnable {
        private final float msPerPixel;
        private RecyclerView rv;
        private int target = -1;
        boolean running;
        private Scroller settle;
        private int settleLastY;
        private long lastFrameTime;

        public SmoothScroller(Context context) {
            msPerPixel = calculateSpeedPerPixel(context.getResources().getDisplayMetrics());
        }

        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return 25f / displayMetrics.densityDpi;
        }

        protected boolean snapToStart() {
            return false;
        }

        void start(RecyclerView recyclerView, int position) {
            rv = recyclerView;
            target = position;
            running = true;
            settle = null;
            lastFrameTime = AnimationUtils.currentAnimationTimeMillis();
            rv.postOnAnimation(this);
        }

        void stop() {
            running = false;
            if (rv != null) rv.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (!running) return;
            if (rv.adapter == null || rv.layoutManager == null || target >= rv.adapter.a()) {
                running = false;
                return;
            }
            if (settle == null) {
                View view = rv.findViewByPosition(target);
                if (view == null) {
                    long now = AnimationUtils.currentAnimationTimeMillis();
                    long elapsed = Math.max(1, now - lastFrameTime);
                    lastFrameTime = now;
                    int step = Math.max(1, (int) (elapsed / msPerPixel));
                    int first = rv.firstVisiblePosition();
                    int direction = first < 0 || target > first ? 1 : -1;
                    if (rv.scrollVertically(direction * step) == 0) {
                        running = false;
                        return;
                    }
                    rv.postOnAnimation(this);
                    return;
                }
                int dy = distanceToPlace(view);
                if (dy == 0) {
                    running = false;
                    return;
                }
                int duration = Math.max(1, (int) Math.ceil(Math.abs(dy) * msPerPixel / 0.3356f));
                settle = new Scroller(rv.getContext(), new DecelerateInterpolator(1.5f));
                settle.startScroll(0, 0, 0, dy, duration);
                settleLastY = 0;
            }
            if (settle.computeScrollOffset()) {
                int y = settle.getCurrY();
                int d = y - settleLastY;
                settleLastY = y;
                if (d != 0 && rv.scrollVertically(d) != d) {
                    running = false;
                    return;
                }
                rv.postOnAnimation(this);
            } else {
                running = false;
            }
        }

        private int distanceToPlace(View view) {
            int top = view.getTop() - topMargin(view);
            int bottom = view.getBottom() + bottomMargin(view);
            int listTop = rv.getPaddingTop();
            int listBottom = rv.getHeight() - rv.getPaddingBottom();
            if (snapToStart()) return top - listTop;
            if (top < listTop) return top - listTop;
            if (bottom > listBottom) return Math.min(bottom - listBottom, top - listTop);
            return 0;
        }
    }

    /**
     * Layout params of the item views; margins are honoured. Plain ViewGroup.LayoutParams set
     * on an item view later work as well.
     */
    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * The type setItemAnimator takes. The launcher only passes null; no item is animated.
     */
    public static abstract class ItemAnimator {
    }
}
