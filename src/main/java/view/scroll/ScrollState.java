package view.scroll;

/**
 * Mutable state for an auto-scroll animation.
 */
public final class ScrollState {

	public int rampUpDuration;
	public int maxDuration;

	public int runDuration;
	public long startTime = Long.MIN_VALUE;
	public long stopTime = -1L;

	public float decelerationFactor;
	public float velocityX;
	public float velocityY;

	public long delayTime = 0L;

	/**
	 * Before a stop this ramps from 0 to 0.5 over rampUpDuration. After it, it rises from 1 -
	 * decelerationFactor to 1 over runDuration; for example, a factor of 0.4 goes from 0.6 to 1.
	 */
	public final float computeScrollValue(long now) {
		if (now < startTime) {
			return 0f;
		}
		if (stopTime < 0 || now < stopTime) {
			// Before the stop: first half of the ramp
			return 0.5f * AutoScroller.clamp((float)(now - startTime) / rampUpDuration, 0f, 1f);
		}

		// After the stop: continue from the value reached at the stop
		float value = AutoScroller.clamp((float)(now - stopTime) / runDuration, 0f, 1f) * decelerationFactor;
		return value + (1f - decelerationFactor);
	}
}
