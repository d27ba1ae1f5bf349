package cn.gartaro.light.widgets;

/**
 * Content of a PullToRefreshLayout tells through this whether it sits at its top or bottom edge.
 */
public interface Pullable {
    boolean canPullDown();

    boolean canPullUp();
}
