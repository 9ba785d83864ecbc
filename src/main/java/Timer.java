/**
 * A tapping meter: the side to press next from a random seed, the meter levels, power, streak
 * and boost.
 */
public final class Timer
{
long seed;
int[] levels;
int lastSide;
int expectedSide;
int power;
int lastPressTime;
boolean lastHit;
int streak;
int boostStart;
int boost;
boolean boostPending;
int lastEvent;
	

}
