/**
 * Data holder whose fields start at zero or false until set.
 */
public final class Timer
{
long startTime;
int[] times;
int index;
int interval;
int total;
int elapsed;
boolean running;
int lapCount;
int lastLap;
int best;
boolean paused;
int offsetMs;
	

}
