/**
 * Data holder whose fields start at zero or false until set.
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
