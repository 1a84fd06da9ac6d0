/*
 * A LinearLayout that reads its animation duration from XML attributes, preloads the fade
 * animation and keeps a listener that sets the panel to GONE when an animation ends. SavedState
 * carries one visibility value through a Parcel so it can be restored with the view's state.
 */
package co.velledex.sinhalamp3songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Reads fields in the same order writeToParcel wrote them: the superclass state first,
         * then the visibility int.
         */
        SavedState(Parcel source) {
            super(source);
            visibility = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(visibility);
        }

        /**
         * Parcelable creator the framework uses to rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    private int animationDuration = 300; // default
    private boolean expanded = false;
    private Animation slideAnimation = null;

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet,
                R.styleable.SlidingPanel, 0, 0);
        // The 300 ms fallback matches the field's default.
        animationDuration = styledAttributes.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        styledAttributes.recycle();
        // Loaded once here, so the same Animation object is reused.
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hiding with GONE also removes the panel from layout once it has finished animating.
            setVisibility(View.GONE);
        }
    };

}
