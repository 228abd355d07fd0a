/*
 * Stand-in for android.support.v7.widget.StaggeredGridLayoutManager (recyclerview-v7 27.1.x).
 * The launcher only names it: a header holder checks whether its view's layout params are this
 * manager's LayoutParams (shrunk name b) and then asks for the full row with b.a(true)
 * (setFullSpan). The RecyclerView stand-in never gives item views these params.
 */
package android.support.v7.widget;

public class StaggeredGridLayoutManager {

    /**
     * LayoutParams of a staggered grid item; a(boolean) is setFullSpan.
     */
    public static class b extends RecyclerView.LayoutParams {
        private boolean fullSpan;

        public b(int width, int height) {
            super(width, height);
        }

        public void a(boolean fullSpan) {
            this.fullSpan = fullSpan;
        }
    }
}
