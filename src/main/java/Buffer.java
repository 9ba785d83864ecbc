/**
 * A track-race body's place on the track: the corners of its current quad, the row reached and
 * the ticks spent off the quad.
 */
public final class Buffer
{
int[] quad;
int row;
int offTrackTicks;
	
}
