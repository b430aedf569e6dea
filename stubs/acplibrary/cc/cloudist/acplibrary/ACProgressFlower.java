// A small stand-in for the outside progress-dialog library (cc.cloudist.acplibrary), with only
// what this app uses: a dialog with a spinning ProgressBar and a text under it.
package cc.cloudist.acplibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ACProgressFlower extends Dialog {
    private ACProgressFlower(Builder b) {
        super(b.context);
        LinearLayout layout = new LinearLayout(b.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int pad = (int) (24 * b.context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(b.fadeColor);
        layout.addView(new ProgressBar(b.context));
        TextView textView = new TextView(b.context);
        textView.setText(b.text);
        textView.setTextColor(b.themeColor);
        layout.addView(textView);
        setContentView(layout);
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static class Builder {
        private final Context context;
        private int themeColor = Color.WHITE, fadeColor = Color.DKGRAY;
        private String text = "";

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The direction argument is ignored in this stub, unlike the library's ACProgressFlower,
         * where it sets the way the flower turns.
         */
        public Builder direction(int direction) {
            return this;
        }

        public Builder themeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder fadeColor(int fadeColor) {
            this.fadeColor = fadeColor;
            return this;
        }

        public ACProgressFlower build() {
            return new ACProgressFlower(this);
        }
    }
}
