package cn.gartaro.light.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

/**
 * Swipe-menu list that PullToRefreshLayout can pull: down only at the top, up only at the end.
 */
public class PullableRecyclerView extends SwipeRecyclerView implements Pullable {

    public PullableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canPullDown() {
        return !canScrollVertically(-1);
    }

    @Override
    public boolean canPullUp() {
        return !canScrollVertically(1);
    }
}
