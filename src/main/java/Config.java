/**
 * Plain holder of package-private fields with no behaviour of its own.
 */
public final class Config 
{
	int index;
	int count;
	boolean enabled;
	boolean visible;
	int size;
	boolean active;
	boolean dirty;
	boolean locked;
	int width;
	int height;

}
