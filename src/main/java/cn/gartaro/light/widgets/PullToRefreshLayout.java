package cn.gartaro.light.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Wraps one content child (usually a PullableRecyclerView). Dragging it down at its top, or up at
 * its end, moves it by half the finger's travel. Released past 60dp, a pull down calls onRefresh
 * and holds the content until refreshFinish; a pull up calls onLoadMore and lays the content back
 * at once. Content that is not Pullable is asked through canScrollVertically.
 */
public class PullToRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    private static final float DAMPING = 0.5f;

    private OnRefreshListener mListener;
    private final int mTouchSlop;
    private final float mThreshold;
    private float mDownX;
    private float mDownY;
    private float mStartY;
    private boolean mDragging;
    private boolean mPullDown;
    private boolean mRefreshing;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = 60 * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Ends the refresh and lays the content back. The result code is not shown; any value works.
     */
    public void refreshFinish(int refreshResult) {
        mRefreshing = false;
        moveContent(0);
    }

    private View getContent() {
        return getChildAt(0);
    }

    private boolean canPull(boolean down) {
        View content = getContent();
        if (content instanceof Pullable) {
            return down ? ((Pullable) content).canPullDown() : ((Pullable) content).canPullUp();
        }
        return !content.canScrollVertically(down ? -1 : 1);
    }

    private void moveContent(float y) {
        getContent().animate().translationY(y).setDuration(200).start();
    }

    /**
     * Starts a drag once the finger has moved past the touch slop, mostly vertically, toward an
     * edge the content cannot scroll past.
     */
    private boolean startDrag(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        if (!mRefreshing && Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(ev.getX() - mDownX)
                && canPull(dy > 0)) {
            mDragging = true;
            mPullDown = dy > 0;
            mStartY = ev.getY();
            getContent().animate().cancel();
        }
        return mDragging;
    }

    private void down(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDragging = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                return mDragging || startDrag(ev);
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch; keep the gesture to watch for a pull.
                down(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging || startDrag(ev)) {
                    float offset = (ev.getY() - mStartY) * DAMPING;
                    getContent().setTranslationY(mPullDown ? Math.max(offset, 0) : Math.min(offset, 0));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) {
                    return true;
                }
                mDragging = false;
                boolean passed = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(getContent().getTranslationY()) >= mThreshold;
                if (passed && mPullDown) {
                    mRefreshing = true;
                    moveContent(mThreshold);
                    if (mListener != null) {
                        mListener.onRefresh(this);
                    }
                } else {
                    moveContent(0);
                    if (passed && mListener != null) {
                        mListener.onLoadMore(this);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
