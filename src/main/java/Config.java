/**
 * Plain holder of package-private fields with no behaviour of its own.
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
