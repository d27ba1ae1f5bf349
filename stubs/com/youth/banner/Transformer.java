// Stand-in for the youth Banner library's Transformer, made for this app (cn.gartaro.light).
// Written from the app's own calls only; it is not the library's code.
package com.youth.banner;

/** How Banner moves from one image to the next. */
public enum Transformer {
    /** The outgoing image folds away towards its left edge while the next unfolds from the right. */
    Accordion
}
