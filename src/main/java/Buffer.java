/**
 * Nothing here keeps size within capacity or within the data array's length.
 */
public final class Buffer
{
int[] quad;
int row;
int offTrackTicks;
	
}
