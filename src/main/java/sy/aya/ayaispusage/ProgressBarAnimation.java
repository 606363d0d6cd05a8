/*
 * An Animation that, on each frame, sets a NumberProgressBar's progress to the point between two
 * values that the interpolated time picks out.
 */
package sy.aya.ayaispusage;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.daimajia.numberprogressbar.NumberProgressBar;

/**
 * Moves a bar's progress from one value to another over the animation's duration.
 */
public class ProgressBarAnimation extends Animation {
    private final NumberProgressBar progressBar;
    private final float from, to;

    public ProgressBarAnimation(NumberProgressBar progressBar, float from, float to) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // The cast truncates: going from 0 to 63, an interpolated time of 0.5 gives 31.5, which is
        // set as 31.
        progressBar.setProgress((int) (from + (to - from) * interpolatedTime));
    }
}
