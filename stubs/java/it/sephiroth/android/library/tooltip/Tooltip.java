// Stand-in for android-target-tooltip 1.3.x (it.sephiroth.android.library.targettooltip), which no
// registry here serves. Written from the app's calls only (fragment/QuestionnairesFragment):
// Tooltip.make(context, new Tooltip.Builder()…build()).show().
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.StyleRes;

/**
 * A text bubble shown in a PopupWindow next to an anchor view, closed by a touch as its
 * {@link ClosePolicy} says, or after the time given with it.
 */
public final class Tooltip {

    private static final int DEFAULT_COLOR = 0xE6333333;

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    /** Where the bubble sits relative to its anchor. */
    public enum Gravity { LEFT, RIGHT, TOP, BOTTOM, CENTER }

    /** Which touches close the tooltip, and whether the closing touch is kept from what is below. */
    public static final class ClosePolicy {
        /** Any touch, on the bubble or elsewhere, closes it and goes no further. */
        public static final ClosePolicy TOUCH_ANYWHERE_CONSUME = new ClosePolicy(true, true, true);

        final boolean inside;
        final boolean outside;
        final boolean consume;

        private ClosePolicy(boolean inside, boolean outside, boolean consume) {
            this.inside = inside;
            this.outside = outside;
            this.consume = consume;
        }
    }

    /** The tooltip's settings. */
    public static final class Builder {
        @StyleRes int styleId;
        ClosePolicy closePolicy = ClosePolicy.TOUCH_ANYWHERE_CONSUME;
        long showDuration;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        CharSequence text;
        boolean arrow = true;
        boolean overlay = true;
        int maxWidth;

        public Builder() {
        }

        /** A style for the text view: its android: attributes (textColor, background, padding…). */
        public Builder withStyleId(@StyleRes int styleId) {
            this.styleId = styleId;
            return this;
        }

        /** How it closes, and after how many milliseconds it closes by itself (0: never). */
        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            this.closePolicy = policy;
            this.showDuration = milliseconds;
            return this;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        /** Kept for the calls; this stand-in draws no overlay on the anchor. */
        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder maxWidth(Resources resources, @DimenRes int dimension) {
            this.maxWidth = resources.getDimensionPixelSize(dimension);
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    /** One tooltip, ready to show. */
    public static final class TooltipView {
        private final Context context;
        private final Builder builder;
        private PopupWindow popup;

        TooltipView(Context context, Builder builder) {
            this.context = context;
            this.builder = builder;
        }

        /** Shows the bubble by the anchor; does nothing without an anchor attached to a window. */
        public void show() {
            View anchor = builder.anchor;
            if (popup != null || anchor == null || anchor.getWindowToken() == null) {
                return;
            }
            View content = makeContent();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            content.measure(
                    View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
            int w = content.getMeasuredWidth();
            int h = content.getMeasuredHeight();
            int[] at = new int[2];
            anchor.getLocationOnScreen(at);
            int x;
            int y;
            switch (builder.gravity) {
                case TOP:
                    x = at[0] + (anchor.getWidth() - w) / 2;
                    y = at[1] - h;
                    break;
                case LEFT:
                    x = at[0] - w;
                    y = at[1] + (anchor.getHeight() - h) / 2;
                    break;
                case RIGHT:
                    x = at[0] + anchor.getWidth();
                    y = at[1] + (anchor.getHeight() - h) / 2;
                    break;
                case CENTER:
                    x = at[0] + (anchor.getWidth() - w) / 2;
                    y = at[1] + (anchor.getHeight() - h) / 2;
                    break;
                case BOTTOM:
                default:
                    x = at[0] + (anchor.getWidth() - w) / 2;
                    y = at[1] + anchor.getHeight();
                    break;
            }
            x = Math.max(0, Math.min(x, metrics.widthPixels - w));
            y = Math.max(0, y);

            popup = new PopupWindow(content, w, h);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ClosePolicy policy = builder.closePolicy;
            // A focusable popup gets the touches outside it too, so they never reach the screen
            // below; otherwise it is only told of them.
            popup.setFocusable(policy.outside && policy.consume);
            popup.setOutsideTouchable(policy.outside);
            popup.setTouchInterceptor((v, event) -> {
                int action = event.getActionMasked();
                float ex = event.getX();
                float ey = event.getY();
                boolean down = action == MotionEvent.ACTION_DOWN;
                boolean inside = down && ex >= 0 && ey >= 0 && ex < v.getWidth() && ey < v.getHeight();
                boolean outside = action == MotionEvent.ACTION_OUTSIDE || (down && !inside);
                if ((inside && policy.inside) || (outside && policy.outside)) {
                    hide();
                    return policy.consume;
                }
                return false;
            });
            popup.setOnDismissListener(() -> popup = null);
            popup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, x, y);
            if (builder.showDuration > 0) {
                PopupWindow shown = popup;
                content.postDelayed(() -> {
                    if (popup == shown) {
                        hide();
                    }
                }, builder.showDuration);
            }
        }

        private void hide() {
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }

        private View makeContent() {
            TextView text = new TextView(context, null, 0, builder.styleId);
            text.setText(builder.text);
            if (builder.styleId == 0) {
                int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
                text.setPadding(pad, pad, pad, pad);
                text.setTextColor(Color.WHITE);
            }
            if (text.getBackground() == null) {
                text.setBackgroundColor(DEFAULT_COLOR);
            }
            if (builder.maxWidth > 0) {
                text.setMaxWidth(builder.maxWidth);
            }
            if (!builder.arrow || builder.gravity == Gravity.CENTER) {
                return text;
            }
            Drawable background = text.getBackground();
            int color = background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : DEFAULT_COLOR;
            Arrow arrow = new Arrow(context, builder.gravity, color);
            int size = Math.round(8 * context.getResources().getDisplayMetrics().density);
            boolean vertical = builder.gravity == Gravity.TOP || builder.gravity == Gravity.BOTTOM;
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            box.setGravity(android.view.Gravity.CENTER);
            ViewGroup.LayoutParams arrowParams = vertical
                    ? new LinearLayout.LayoutParams(2 * size, size)
                    : new LinearLayout.LayoutParams(size, 2 * size);
            // The arrow sits on the side facing the anchor.
            boolean arrowFirst = builder.gravity == Gravity.BOTTOM || builder.gravity == Gravity.RIGHT;
            if (arrowFirst) {
                box.addView(arrow, arrowParams);
            }
            box.addView(text);
            if (!arrowFirst) {
                box.addView(arrow, arrowParams);
            }
            return box;
        }
    }

    /** A small triangle pointing from the bubble to the anchor. */
    private static final class Arrow extends View {
        private final Gravity gravity;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Arrow(Context context, Gravity gravity, int color) {
            super(context);
            this.gravity = gravity;
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            path.reset();
            switch (gravity) {
                case BOTTOM:
                    path.moveTo(0, h);
                    path.lineTo(w / 2, 0);
                    path.lineTo(w, h);
                    break;
                case TOP:
                    path.moveTo(0, 0);
                    path.lineTo(w / 2, h);
                    path.lineTo(w, 0);
                    break;
                case RIGHT:
                    path.moveTo(w, 0);
                    path.lineTo(0, h / 2);
                    path.lineTo(w, h);
                    break;
                default:
                    path.moveTo(0, 0);
                    path.lineTo(w, h / 2);
                    path.lineTo(0, h);
                    break;
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
