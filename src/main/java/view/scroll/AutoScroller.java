/*
 * Drives edge auto-scrolling of a ListView from touch events. Each down or move maps the touch
 * position to a signed speed per axis, stored in the shared ScrollState, and if the list can still
 * move that way, a DispatchRunnable is started either at once or after the tap timeout. Up and
 * cancel freeze the ramp in ScrollState. onTouch does nothing while enabled is false and never
 * consumes an event.
 */
package view.scroll;

import androidx.core.view.ViewCompat;

import app.ui.DispatchRunnable;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import java.util.WeakHashMap;

public final class AutoScroller implements View.OnTouchListener {

	public static final int tapTimeout = ViewConfiguration.getTapTimeout();

	public final ListView listView;
	public final ListView scrollableView;

	public final int tapDelay;

	// Edge behaviour: 0 scrolls only inside the edge, 1 also beyond it while
	// scrolling, 2 only outside the view
	public final int edgeIndex;

	/**
	 * scrolling and animationRunning are set together when a scroll starts; animatedOnce is
	 * cleared on each ACTION_DOWN.
	 */
	public boolean scrolling;
	public boolean animationRunning;
	public boolean animatedOnce;

	public final ScrollState scrollState = new ScrollState();
	public final AccelerateInterpolator interpolator = new AccelerateInterpolator();

	public boolean pressed;

	// Relative to the size of the list
	public final float[] relativeSpeed = new float[] { 0.2f, 0.2f };
	/**
	 * Index 0 of each per-axis array is horizontal and index 1 vertical, matching the index
	 * onTouch passes.
	 */
	public final float[] maxRelativeSpeed = new float[] { Float.MAX_VALUE, Float.MAX_VALUE };
	public final float[] acceleration = new float[] { 0.001f, 0.001f };
	public final float[] minVelocity = new float[] { 0, 0 };
	public final float[] maxVelocity = new float[] { Float.MAX_VALUE, Float.MAX_VALUE };

	public DispatchRunnable scrollRunnable;
	public boolean enabled;

	public AutoScroller(ListView view) {
		listView = view;
		float density = Resources.getSystem().getDisplayMetrics().density;
		// Speed limits scale with display density: at density 2.0, max is (int)3150.5/1000 = 3.15
		// and min is (int)630.5/1000 = 0.63.
		final float maxVel = (int) (1575 * density + 0.5f) / 1000.0f;
		maxVelocity[0] = maxVel;
		maxVelocity[1] = maxVel;
		final float minVel = (int) (315 * density + 0.5f) / 1000.0f;
		minVelocity[0] = minVel;
		minVelocity[1] = minVel;
		edgeIndex = 1;
		maxRelativeSpeed[0] = Float.MAX_VALUE;
		maxRelativeSpeed[1] = Float.MAX_VALUE;
		relativeSpeed[0] = 0.2f;
		relativeSpeed[1] = 0.2f;
		acceleration[0] = 0.001f;
		acceleration[1] = 0.001f;
		tapDelay = tapTimeout;
		scrollState.rampUpDuration = 500;
		scrollState.maxDuration = 500;
		scrollableView = view;
	}

	/**
	 * max is tested before min, so clamp(5, 0, 3) gives 3 and clamp(-1, 0, 3) gives 0.
	 */
	public static float clamp(float value, float min, float max) {
		if (value > max) {
			return max;
		}
		if (value < min) {
			return min;
		}
		return value;
	}

	/**
	 * The edge zone is relativeSpeed times the view size. Nearness to the start edge is subtracted
	 * from nearness to the far edge, then bent by the accelerate curve and scaled by the list
	 * size. Height 1000 gives a 200 zone; at y 50 this gives 0 - 0.75 = -0.75, curve -0.5625,
	 * scale 1, raised in magnitude to -0.63.
	 */
	public final float computeScrollDelta(float edgeDetected, float forwardDirectionSize, float sizeOfTheList,
		int forwardEdgeIndex) {
		final float relativeSpeed = clamp(this.relativeSpeed[forwardEdgeIndex] * forwardDirectionSize, 0, maxRelativeSpeed[forwardEdgeIndex]);
		final float val1 = computeEdgeValue(edgeDetected, relativeSpeed);
		final float val2 = computeEdgeValue(forwardDirectionSize - edgeDetected, relativeSpeed);
		float step = val2 - val1;

		float state = 0;
		if (step < 0f) {
			state = -interpolator.getInterpolation(-step);
			state = clamp(state, -1f, 1f);
		} else if (step > 0f) {
			state = interpolator.getInterpolation(step);
			state = clamp(state, -1f, 1f);
		}

		if (state == 0f) {
			return 0f;
		}
		// Any non-zero result is held by magnitude between minVelocity and maxVelocity.
		final float scale = acceleration[forwardEdgeIndex] * sizeOfTheList;
		if (state > 0f) {
			return clamp(state * scale, minVelocity[forwardEdgeIndex], maxVelocity[forwardEdgeIndex]);
		}
		return -clamp(-state * scale, minVelocity[forwardEdgeIndex], maxVelocity[forwardEdgeIndex]);
	}

	/**
	 * Returns 1 at the edge, falling linearly to 0 at the zone's inner border. Outside the view
	 * (negative distance) it gives 1 only while animating in mode 1; mode 2 gives -100 / -200 =
	 * 0.5.
	 */
	public final float computeEdgeValue(float edgeDetected, float relativeSpeed) {
		if (relativeSpeed == 0) {
			return 0f;
		}
		switch (edgeIndex) {
		case 0:
		case 1:
			if (edgeDetected < relativeSpeed) {
				if (edgeDetected >= 0) {
					return 1 - edgeDetected / relativeSpeed;
				}
				if (animationRunning && edgeIndex == 1) {
					return 1f;
				}
			}
			break;
		case 2:
			if (edgeDetected < 0) {
				return edgeDetected / -relativeSpeed;
			}
			break;
		}
		return 0f;
	}

	/**
	 * While scrolling is set, it only clears animationRunning. Otherwise it records elapsed time
	 * clamped to 0..maxDuration, keeps the current ramp value as decelerationFactor and sets
	 * stopTime.
	 */
	public final void updateScrollAnimation() {
		if (scrolling) {
			animationRunning = false;
			return;
		}
		final ScrollState state = scrollState;
		final long now = AnimationUtils.currentAnimationTimeMillis();
		final int timeSinceStart = (int) (now - state.startTime);
		final int maxDuration = state.maxDuration;
		int runDuration = 0;
		if (timeSinceStart > maxDuration) {
			runDuration = maxDuration;
		} else if (timeSinceStart >= 0) {
			runDuration = timeSinceStart;
		}
		state.runDuration = runDuration;
		state.decelerationFactor = state.computeScrollValue(now);
		state.stopTime = now;
	}

	public final boolean canScrollInDirection() {
		final ScrollState state = scrollState;
		// Division yields the sign; zero velocity gives NaN, which casts to 0 and reports false.
		int direction = (int) (state.velocityY / Math.abs(state.velocityY));
		int horizontalDirection = (int) (state.velocityX / Math.abs(state.velocityX));
		if (direction != 0) {
			final ListView view = scrollableView;
			final int childCount = view.getChildCount();
			final int count = view.getCount();
			final int firstVisiblePosition = view.getFirstVisiblePosition();
			if (count == 0) {
				return false;
			}
			if (direction > 0) {
				return (firstVisiblePosition + childCount < count) ||
					(view.getChildAt(childCount - 1).getBottom() > view.getHeight());
			} else if (direction < 0) {
				final View firstChild = view.getChildAt(0);
				return (firstVisiblePosition > 0) || (firstChild.getTop() < 0);
			}
		}
		return false;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		if (!enabled) {
			return false;
		}
		switch (event.getActionMasked()) {
		default:
			return false;
		// Marks the press and resets animatedOnce, then falls through to move handling.
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			animatedOnce = false;
		case MotionEvent.ACTION_MOVE:
			// Parse the event coords for an auto-scroll
			float posX = event.getX();
			float posY = event.getY();
			float value0 = computeScrollDelta(posX, view.getWidth(), listView.getWidth(), 0);
			float value1 = computeScrollDelta(posY, view.getHeight(), listView.getHeight(), 1);
			final ScrollState state = scrollState;
			state.velocityX = value0;
			state.velocityY = value1;
			if (!animationRunning) {
				if (canScrollInDirection()) {
					if (scrollRunnable == null) {
						// Runnable that performs the scrolling
						scrollRunnable = new DispatchRunnable(6, this);
					}
					animationRunning = true;
					scrolling = true;

					int tapTimeDelay = tapDelay;
					// Only the first start in a gesture waits for the tap timeout.
					if (!animatedOnce && 0 < tapTimeDelay) {
						DispatchRunnable runnable = scrollRunnable;
						ViewCompat.postOnAnimationDelayed(listView, runnable, tapTimeDelay);
					} else {
						scrollRunnable.run();
					}
					animatedOnce = true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			updateScrollAnimation();
			break;
		case MotionEvent.ACTION_CANCEL:
			updateScrollAnimation();
			break;
		}
		return false;
	}
}
