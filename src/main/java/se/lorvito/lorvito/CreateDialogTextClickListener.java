package se.lorvito.lorvito;

import android.view.View;
import android.widget.TextView;

/**
 * Tap handler that passes the Integer[] and seven text views, plus the tapped view, to
 * _lambda$showCreateDialog$20$MainActivity.
 */
public final /* synthetic */ class CreateDialogTextClickListener implements View.OnClickListener {
    private final /* synthetic */ MainActivity f$0;
    /**
     * The array is held by reference, so writes made through it are visible to any other holder of
     * the same array.
     */
    private final /* synthetic */ Integer[] f$1;
    private final /* synthetic */ TextView f$2;
    private final /* synthetic */ TextView f$3;
    private final /* synthetic */ TextView f$4;
    private final /* synthetic */ TextView f$5;
    private final /* synthetic */ TextView f$6;
    private final /* synthetic */ TextView f$7;
    private final /* synthetic */ TextView f$8;

    public /* synthetic */ CreateDialogTextClickListener(MainActivity mainActivity, Integer[] numArr, TextView textView, TextView textView2, TextView textView3, TextView textView4, TextView textView5, TextView textView6, TextView textView7) {
        this.f$0 = mainActivity;
        this.f$1 = numArr;
        this.f$2 = textView;
        this.f$3 = textView2;
        this.f$4 = textView3;
        this.f$5 = textView4;
        this.f$6 = textView5;
        this.f$7 = textView6;
        this.f$8 = textView7;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showCreateDialog$20$MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, view);
    }
}
