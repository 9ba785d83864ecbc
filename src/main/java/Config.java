/**
 * Event 4's take-off gauge: the level against its limit, with charge, release and overheat state.
 */
public final class Config 
{
	int limit;
	int level;
	boolean charging;
	boolean visible;
	int overheatTick;
	boolean holding;
	boolean released;
	boolean overheated;
	int changedAt;
	int releaseTick;

}
