/*
 * Adapts the base listener to one typed on this subclass: setOnRefreshListener wraps the given
 * listener in a base listener that forwards each callback.
 */
package cn.gartaro.light.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * PullToRefreshLayout whose listener is handed this layout as a PullToRefreshLayout2.
 */
public class PullToRefreshLayout2 extends PullToRefreshLayout {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout2 pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout2 pullToRefreshLayout);
    }

    public PullToRefreshLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        super.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // The base class's argument is ignored; PullToRefreshLayout2.this is the same
                // layout, passed with its own type so callers need no cast.
                listener.onRefresh(PullToRefreshLayout2.this);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                listener.onLoadMore(PullToRefreshLayout2.this);
            }
        });
    }
}
