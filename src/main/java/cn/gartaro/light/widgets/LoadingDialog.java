/*
 * A loading dialog built on the flyco BaseDialog. It inflates the loading layout, sets its width
 * to 85% of the screen and plays a Tada entrance animation, with nothing adjusted before it is
 * shown.
 */
package cn.gartaro.light.widgets;

import android.content.Context;
import android.view.View;

import cn.gartaro.light.R;

import com.flyco.animation.Attention.Tada;
import com.flyco.dialog.widget.base.BaseDialog;

public class LoadingDialog extends BaseDialog<LoadingDialog> {

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    public View onCreateView() {
        widthScale(0.85f);    //屏幕宽度*0.85
        showAnim(new Tada());
        return View.inflate(mContext, R.layout.dialog_loading, null);
    }

    @Override
    public void setUiBeforShow() {

    }
}
